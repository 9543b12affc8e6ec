/*
 * Example host program: does the part of the native modelling host (Mosel) that starts the Java
 * side and makes one call, with the stand-in for mosjvm.dso that the build puts in target/.
 *
 *   java -cp target/classes examples/MoselHost.java DSODIR RESTRICTIONS TYPE CLASS METHOD RETURNTYPE [ARG...]
 *
 * TYPE is STATIC, INSTANCE or CONSTRUCTOR; for INSTANCE, CLASS is - and the first ARG is the
 * receiver. An ARG that is a whole number is passed as Integer, a decimal number as Double,
 * true or false as Boolean, anything else as String.
 */
import com.ellelin.xpress.mosjvm.MosJvmEnv;
import com.ellelin.xpress.mosjvm.MosJvmMethodType;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MoselHost {
    /** Fixed handles standing for the host's context and its mosjvm.dso context */
    private static final long MOSCTX = 1;
    private static final long DSOCTX = 2;

    public static void main(String[] args) throws Exception {
        MosJvmEnv.init(args[0], System.getProperty("java.class.path"), Integer.parseInt(args[1]));
        // The host calls these private methods through JNI
        callPrivate("connectToMosel");
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            final MosJvmMethodType type = MosJvmMethodType.valueOf(args[2]);
            Object[] callArgs = Arrays.stream(args, 6, args.length).map(MoselHost::toHostValue).toArray();
            Object obj = null;
            String className = args[3];
            if (type == MosJvmMethodType.INSTANCE) {
                obj = callArgs[0];
                callArgs = Arrays.copyOfRange(callArgs, 1, callArgs.length);
                className = null;
            }
            System.out.println(MosJvmEnv.invokeFromMosel(executor, MOSCTX, DSOCTX, type.getCode(),
                    className, obj, args[4], args[5], callArgs));
        } catch (Exception ex) {
            MosJvmEnv.printExceptionTrace(MOSCTX, DSOCTX, ex);
        } finally {
            callPrivate("disconnectFromMosel");
            executor.shutdown();
        }
    }

    private static void callPrivate(String name) throws Exception {
        final Method method = MosJvmEnv.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    private static Object toHostValue(String arg) {
        if (arg.matches("-?\\d+")) {
            return Integer.valueOf(arg);
        } else if (arg.matches("-?\\d*\\.\\d+")) {
            return Double.valueOf(arg);
        } else if (arg.equals("true") || arg.equals("false")) {
            return Boolean.valueOf(arg);
        }
        return arg;
    }
}
