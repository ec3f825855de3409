/*
 * Forwards each JavaScript console message from the WebView to the SDK logger under a fixed tag.
 * Console levels are mapped to logger levels, and the source and line are prefixed when a source
 * is known.
 */
package com.gemius.sdk.adocean.internal.common.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.gemius.sdk.internal.log.LogLevel;
import com.gemius.sdk.internal.log.Logger;

class JsConsoleLoggingWebChromeClient extends WebChromeClient {
    private final Logger logger;
    private final String tag;

    JsConsoleLoggingWebChromeClient(Logger logger, String tag) {
        this.logger = logger;
        this.tag = tag;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        LogLevel logLevel = getLogLevel(consoleMessage.messageLevel());
        String message = buildMessage(consoleMessage);

        logger.log(logLevel, tag, message, null);
        // Returning false leaves the message unhandled by this client, so the WebView may still
        // apply its own console handling.
        return false;
    }

    private String buildMessage(ConsoleMessage consoleMessage) {
        StringBuilder msg = new StringBuilder();
        String source = consoleMessage.sourceId();
        // With a null or empty source, only the text is logged. Otherwise the form is source:line
        // then message, for example ad.js:12 followed by the text.
        if (source != null && !source.isEmpty()) {
            msg.append(consoleMessage.sourceId()).append(':')
                    .append(consoleMessage.lineNumber()).append(" ");
        }
        msg.append(consoleMessage.message());
        return msg.toString();
    }

    private LogLevel getLogLevel(ConsoleMessage.MessageLevel messageLevel) {
        switch (messageLevel) {
            case DEBUG:
            case TIP:
                return LogLevel.DEBUG;
            case ERROR:
                return LogLevel.ERROR;
            case LOG:
                return LogLevel.INFO;
            case WARNING:
                return LogLevel.WARN;
        }
        // Reached only for a level that the switch above does not list.
        return LogLevel.VERBOSE;
    }
}
