// Stand-in for the Flutter embedding (not served by any registry): only the members this project calls.
package io.flutter.plugin.common;

/** No encoding is done: messages stay Java objects. */
public interface MessageCodec<T> {
}
