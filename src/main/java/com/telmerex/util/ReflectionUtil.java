package com.telmerex.util;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Loads the named class and creates it with the public constructor that takes the arguments' classes.
     *
     * @throws TelmerexReflectionException when the class cannot be found, is not a {@code type}, has no
     *             such constructor, or its constructor fails
     */
    public static Object loadClassInstance(String className, Class<?> type, Object... args) throws TelmerexReflectionException {
        try {
            // Resolved through this class's own loader, not the thread's context class loader.
            Class<?> loadedClass = Class.forName(className);
            if (!type.isAssignableFrom(loadedClass)) {
                throw new TelmerexReflectionException("Class " + className + " is not a " + type.getName());
            }
            Class<?>[] argTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                // Looks up exact runtime classes, so a constructor declared with a supertype, an
                // interface or a primitive parameter is not found, and a null argument throws
                // NullPointerException.
                argTypes[i] = args[i].getClass();
            }
            return loadedClass.getConstructor(argTypes).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new TelmerexReflectionException("Unable to create an instance of " + className, e);
        }
    }
}
