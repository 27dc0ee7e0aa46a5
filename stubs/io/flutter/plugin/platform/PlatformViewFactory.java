// Stand-in for the Flutter embedding (not served by any registry): only the members this project calls.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /** The codec of the creation arguments: no Dart runs, so they arrive as Java objects. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
