package net.zalvovan.crash.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Makes every socket of the process: the platform's socket, wrapped so that its streams record the
 * HTTP traffic on it (HttpTrafficStream, HttpResponseStream) into a NetworkData registered for the
 * connecting thread. Socket takes a factory only once per process, so after uninstall() this one
 * stays in place and hands out the platform's sockets unwrapped. The platform's socket methods are
 * protected, so they are called by reflection (on the JDK this needs java.net opened).
 */
class CustomSocketFactory implements SocketImplFactory {
    private static final Class<?>[] NONE = new Class<?>[0];

    private final CrashReportComponent config;
    private final LogHandlerComponent logHandler;
    private final SocketImplFactory previousFactory;
    private final Class<?> implClass;
    private volatile boolean installed = false;

    CustomSocketFactory(CrashReportComponent config, LogHandlerComponent logHandler, SocketImplFactory previousFactory) {
        this.config = config;
        this.logHandler = logHandler;
        this.previousFactory = previousFactory;
        this.implClass = null;
    }

    CustomSocketFactory(CrashReportComponent config, LogHandlerComponent logHandler, Class<?> implClass) {
        this.config = config;
        this.logHandler = logHandler;
        this.previousFactory = null;
        this.implClass = implClass;
    }

    /**
     * Starts wrapping once a platform socket and its wrapper can be made.
     */
    boolean install() {
        try {
            new MonitoredSocketImpl(createPlatformImpl()).method("connect", SocketAddress.class, int.class);
            installed = true;
        } catch (Exception e) {
            CrashLog.error("Error to create SocketImpl : " + e);
            installed = false;
        }
        return installed;
    }

    void uninstall() {
        installed = false;
    }

    @Override
    public SocketImpl createSocketImpl() {
        try {
            SocketImpl impl = createPlatformImpl();
            return installed ? new MonitoredSocketImpl(impl) : impl;
        } catch (Exception e) {
            throw new IllegalStateException("Error to create SocketImpl", e);
        }
    }

    private SocketImpl createPlatformImpl() throws Exception {
        if (previousFactory != null) {
            return previousFactory.createSocketImpl();
        }
        // Android's implementation class has a no-argument constructor; the JDK's wraps the
        // platform implementation that SocketImpl.createPlatformSocketImpl makes.
        for (Constructor<?> constructor : implClass.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            constructor.setAccessible(true);
            if (params.length == 0) {
                return (SocketImpl) constructor.newInstance();
            } else if (params.length == 1 && params[0] == SocketImpl.class) {
                Method platform = SocketImpl.class.getDeclaredMethod("createPlatformSocketImpl", boolean.class);
                platform.setAccessible(true);
                return (SocketImpl) constructor.newInstance(platform.invoke(null, false));
            }
        }
        throw new InstantiationException("No usable constructor of " + implClass.getName());
    }

    /**
     * A platform socket whose streams are monitored. A connect registers a new NetworkData for the
     * connecting thread, which the streams take when they are made.
     */
    private class MonitoredSocketImpl extends SocketImpl {
        private final SocketImpl delegate;
        private InputStream input;
        private OutputStream output;

        MonitoredSocketImpl(SocketImpl delegate) {
            this.delegate = delegate;
        }

        Method method(String name, Class<?>... types) throws NoSuchMethodException {
            for (Class<?> type = delegate.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod(name, types);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                }
            }
            throw new NoSuchMethodException(name);
        }

        private Object call(String name, Class<?>[] types, Object... args) throws IOException {
            try {
                return method(name, types).invoke(delegate, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                throw new IOException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }

        /** Socket reads the address, ports and descriptor from its SocketImpl's own fields. */
        private void copyState() throws IOException {
            try {
                for (String name : new String[] {"fd", "address", "port", "localport"}) {
                    Field field = SocketImpl.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(this, field.get(delegate));
                }
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }

        private void register() {
            NetworkData record = new NetworkData(config, logHandler);
            record.setRequestStart(SystemInfo.estimateCurrentTime());
            RecordRegistry.getInstance().putRecord(Thread.currentThread().getId(), record);
        }

        @Override
        protected void create(boolean stream) throws IOException {
            call("create", new Class<?>[] {boolean.class}, stream);
        }

        @Override
        protected void connect(String host, int port) throws IOException {
            register();
            call("connect", new Class<?>[] {String.class, int.class}, host, port);
            copyState();
        }

        @Override
        protected void connect(InetAddress address, int port) throws IOException {
            register();
            call("connect", new Class<?>[] {InetAddress.class, int.class}, address, port);
            copyState();
        }

        @Override
        protected void connect(SocketAddress address, int timeout) throws IOException {
            register();
            call("connect", new Class<?>[] {SocketAddress.class, int.class}, address, timeout);
            copyState();
        }

        @Override
        protected void bind(InetAddress host, int port) throws IOException {
            call("bind", new Class<?>[] {InetAddress.class, int.class}, host, port);
            copyState();
        }

        @Override
        protected void listen(int backlog) throws IOException {
            call("listen", new Class<?>[] {int.class}, backlog);
        }

        @Override
        protected void accept(SocketImpl s) throws IOException {
            if (s instanceof MonitoredSocketImpl) {
                MonitoredSocketImpl target = (MonitoredSocketImpl) s;
                call("accept", new Class<?>[] {SocketImpl.class}, target.delegate);
                target.copyState();
            } else {
                call("accept", new Class<?>[] {SocketImpl.class}, s);
            }
        }

        @Override
        protected synchronized InputStream getInputStream() throws IOException {
            if (input == null) {
                input = new HttpResponseStream((InputStream) call("getInputStream", NONE));
            }
            return input;
        }

        @Override
        protected synchronized OutputStream getOutputStream() throws IOException {
            if (output == null) {
                output = new HttpTrafficStream((OutputStream) call("getOutputStream", NONE));
            }
            return output;
        }

        @Override
        protected int available() throws IOException {
            return (Integer) call("available", NONE);
        }

        @Override
        protected void close() throws IOException {
            call("close", NONE);
        }

        @Override
        protected void shutdownInput() throws IOException {
            call("shutdownInput", NONE);
        }

        @Override
        protected void shutdownOutput() throws IOException {
            call("shutdownOutput", NONE);
        }

        @Override
        protected boolean supportsUrgentData() {
            try {
                return (Boolean) call("supportsUrgentData", NONE);
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void sendUrgentData(int data) throws IOException {
            call("sendUrgentData", new Class<?>[] {int.class}, data);
        }

        @Override
        public void setOption(int optID, Object value) throws java.net.SocketException {
            try {
                call("setOption", new Class<?>[] {int.class, Object.class}, optID, value);
            } catch (java.net.SocketException e) {
                throw e;
            } catch (IOException e) {
                throw new java.net.SocketException(e.getMessage());
            }
        }

        @Override
        public Object getOption(int optID) throws java.net.SocketException {
            try {
                return call("getOption", new Class<?>[] {int.class}, optID);
            } catch (java.net.SocketException e) {
                throw e;
            } catch (IOException e) {
                throw new java.net.SocketException(e.getMessage());
            }
        }
    }
}
