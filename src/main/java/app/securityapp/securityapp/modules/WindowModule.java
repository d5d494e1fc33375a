/*
 * Declares an empty public class with no fields or methods.
 */
package app.securityapp.securityapp.modules;

public class WindowModule {}
