// Stand-in for the kd.bos platform: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new ErrLog(type.getSimpleName());
    }

    /** Writes "LEVEL name: message"; "{}" takes the next argument, a trailing Throwable prints its trace. */
    private static final class ErrLog implements Log {

        private final String name;

        ErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
            int from = 0;
            int i = 0;
            for (int at = format.indexOf("{}"); at >= 0 && i < args.length; at = format.indexOf("{}", from)) {
                sb.append(format, from, at).append(args[i++]);
                from = at + 2;
            }
            System.err.println(sb.append(format.substring(from)));
            if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        @Override
        public void info(String message) {
            write("INFO", message, new Object[0]);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        @Override
        public void warn(String message) {
            write("WARN", message, new Object[0]);
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format, args);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, new Object[0]);
        }

        @Override
        public void error(Throwable e) {
            write("ERROR", String.valueOf(e), new Object[]{e});
        }

        @Override
        public void error(String message, Throwable e) {
            write("ERROR", message, new Object[]{e});
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }
    }
}
