/*
 * Configures logback in code. It wipes any existing configuration, builds a rolling file appender
 * and attaches it to the root logger at INFO. As a result only INFO and higher events reach the
 * file. The file is appLog.txt in the app's log directory; it rolls after passing 2 MB and keeps
 * up to five older copies. The Logcat appender builder is not attached by setupLogging.
 */
package com.talmezo.cdiengage.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import com.talmezo.cdiengage.data_access.local_storage.LocalStorageLocationProvider;

import org.slf4j.LoggerFactory;

public class LogSetup {
	public static void setupLogging() {
		// The cast only works when logback is the SLF4J backend in use.
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Reset the configuration
		lc.reset();
		// setup appender for writing contents to file on local storage
		Appender lfa = getFileLogAppenderForApp(lc);
		// Loggers with no level or appender of their own inherit these from the root.
		Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		rootLogger.addAppender(lfa);
		rootLogger.setLevel(Level.INFO);
	}

	private static Appender getLogcatAppenderForApp(LoggerContext lc) {
		LogcatAppender lca;
		// Logcat output keeps only the thread and message.
		PatternLayoutEncoder pl = new PatternLayoutEncoder();
		pl.setContext(lc);
		pl.setPattern("[%thread] %msg%n");
		pl.start();

		lca = new LogcatAppender();
		lca.setContext(lc);
		lca.setEncoder(pl);
		lca.start();
		return lca;
	}

	private static Appender getFileLogAppenderForApp(LoggerContext lc) {
		// Each encoder and policy gets the context and is started before the appender that uses it
		// is started.
		PatternLayoutEncoder pl = new PatternLayoutEncoder();
		pl.setContext(lc);
		pl.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
		pl.start();

		RollingFileAppender<ILoggingEvent> rfa = new RollingFileAppender<>();
		rfa.setPrudent(false);
		rfa.setAppend(true);
		rfa.setContext(lc);
		rfa.setEncoder(pl);

		String file = LocalStorageLocationProvider.getLocalStoragePathForLogs() + "/appLog.txt";
		rfa.setFile(file);

		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		// Rolled files are appLog.0.txt to appLog.4.txt; when all five exist, the one at index 4
		// is deleted at the next roll.
		rollingPolicy.setFileNamePattern(LocalStorageLocationProvider.getLocalStoragePathForLogs() + "/appLog.%i.txt");
		rollingPolicy.setMinIndex(0);
		rollingPolicy.setMaxIndex(4);
		// The policy needs its parent appender to know which active file to rename.
		rollingPolicy.setParent(rfa);
		rollingPolicy.setContext(lc);
		rollingPolicy.start();
		rfa.setRollingPolicy(rollingPolicy);

		SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
		// A roll happens once the active file is found to exceed 2 MB.
		triggeringPolicy.setMaxFileSize("2 mb");
		triggeringPolicy.setContext(lc);
		triggeringPolicy.start();
		rfa.setTriggeringPolicy(triggeringPolicy);

		// Started last, so the appender already has its encoder and both policies.
		rfa.start();
		return rfa;
	}
}
