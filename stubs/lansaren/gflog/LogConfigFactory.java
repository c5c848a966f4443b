// Stand-in for the gflog logging library: reads a logging configuration from XML (see README), with ${name} taken from the given properties.
package lansaren.gflog;

import lansaren.gflog.appender.Appender;
import lansaren.gflog.appender.ConsoleAppenderFactory;
import lansaren.gflog.layout.TemplateLayoutFactory;
import lansaren.gflog.service.AsyncLogServiceFactory;
import lansaren.gflog.service.OverflowStrategy;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogConfigFactory {

    public static final String CONFIG = System.getProperty("gflog.config");

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    private LogConfigFactory() {
    }

    public static LogConfig load(final String file, final Properties properties) throws Exception {
        return load(new File(file), properties);
    }

    public static LogConfig load(final File file, final Properties properties) throws Exception {
        final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        final LogConfig config = new LogConfig();
        final Map<String, Appender> appenders = new HashMap<>();

        final NodeList services = root.getElementsByTagName("service");
        if (services.getLength() > 0 && Boolean.parseBoolean(get((Element) services.item(0), "async", "false", properties))) {
            final AsyncLogServiceFactory service = new AsyncLogServiceFactory();
            service.setOverflowStrategy(OverflowStrategy.valueOf(get((Element) services.item(0), "overflow", "WAIT", properties)));
            config.setService(service);
        }

        final NodeList appenderNodes = root.getElementsByTagName("appender");
        for (int i = 0; i < appenderNodes.getLength(); i++) {
            final Element node = (Element) appenderNodes.item(i);
            final TemplateLayoutFactory layout = new TemplateLayoutFactory();
            layout.setTemplate(get(node, "template", "%d{yyyy-MM-dd HH:mm:ss.SSS} %p [%t] %m%n", properties));
            // Each appender element becomes a stdout appender built only from its name and
            // template attributes, and any other setting on the element is not read, unlike gflog,
            // which builds the kind of appender its configuration names, such as a file appender.
            final ConsoleAppenderFactory factory = new ConsoleAppenderFactory();
            factory.setLayout(layout.create());
            final Appender appender = factory.create();
            appenders.put(get(node, "name", "console", properties), appender);
            config.addAppender(appender);
        }

        final NodeList loggers = root.getElementsByTagName("logger");
        for (int i = 0; i < loggers.getLength(); i++) {
            final Element node = (Element) loggers.item(i);
            final String[] refs = get(node, "appenders", "console", properties).split(",");
            final Appender[] targets = new Appender[refs.length];
            for (int j = 0; j < refs.length; j++) {
                targets[j] = appenders.get(refs[j].trim());
                if (targets[j] == null) {
                    throw new IllegalArgumentException("Unknown appender: " + refs[j]);
                }
            }
            // Only the level and appenders attributes are read, so each logger covers every log,
            // unlike gflog, where a logger element's name limits it to the logs under that name.
            config.addLogger(new Logger(LogLevel.valueOf(get(node, "level", "INFO", properties)), targets));
        }
        return config;
    }

    private static String get(final Element node, final String name, final String fallback, final Properties properties) {
        final String value = node.hasAttribute(name) ? node.getAttribute(name) : fallback;
        final Matcher matcher = VARIABLE.matcher(value);
        final StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(properties.getProperty(matcher.group(1), "")));
        }
        return matcher.appendTail(out).toString();
    }
}
