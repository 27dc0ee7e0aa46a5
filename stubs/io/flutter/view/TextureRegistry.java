// Stand-in for the Flutter embedding (not served by any registry): only the members this project calls.
package io.flutter.view;

/** Nothing in this project calls it; it is only handed to the plug-in. */
public interface TextureRegistry {
}
