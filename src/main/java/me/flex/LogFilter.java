/*
 * Log4j filter denying any event whose formatted message contains the given text and staying
 * neutral otherwise, so later filters still decide.
 */
package me.flex;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

//прячет строки лога, содержащие текст
public class LogFilter extends AbstractFilter {

    private final String text;

    public LogFilter(String text) {
        this.text = text;
    }

    @Override
    public Result filter(LogEvent event) {
        return event.getMessage().getFormattedMessage().contains(text) ? Result.DENY : Result.NEUTRAL;
    }
}
