// Stand-in for the Flutter embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformView;

/** Shows a placeholder ("Flutter") for a cached engine, and attaches the engine's plug-ins to its activity. */
public class FlutterFragment extends Fragment {
    static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";
    static final String ARG_ATTACH_TO_ACTIVITY = "should_attach_engine_to_activity";

    private FlutterEngine engine;
    private ActivityPluginBinding binding;
    private FrameLayout root;

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(engineId);
    }

    public static class CachedEngineFragmentBuilder {
        private final String engineId;
        private boolean attachToActivity = true;

        CachedEngineFragmentBuilder(String engineId) {
            this.engineId = engineId;
        }

        public CachedEngineFragmentBuilder shouldAttachEngineToActivity(boolean attach) {
            attachToActivity = attach;
            return this;
        }

        public FlutterFragment build() {
            Bundle args = new Bundle();
            args.putString(ARG_CACHED_ENGINE_ID, engineId);
            args.putBoolean(ARG_ATTACH_TO_ACTIVITY, attachToActivity);
            FlutterFragment fragment = new FlutterFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String id = requireArguments().getString(ARG_CACHED_ENGINE_ID);
        engine = FlutterEngineCache.getInstance().get(id);
        if (engine == null)
            throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + id + "'");
        if (requireArguments().getBoolean(ARG_ATTACH_TO_ACTIVITY, true) && getActivity() != null)
            binding = engine.getPlugins().attachToActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Flutter draws into a FlutterView here; this stub shows only a text label.
        root = new FrameLayout(requireContext());
        TextView placeholder = new TextView(requireContext());
        placeholder.setText("Flutter");
        root.addView(placeholder);
        return root;
    }

    @Override
    public void onDetach() {
        // Only this fragment's own attachment is undone (a newer fragment may have attached since).
        if (binding != null && engine.getPlugins().getActivityBinding() == binding) engine.getPlugins().detachFromActivity();
        binding = null;
        super.onDetach();
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    /** The activity forwards permission results here; they go to the plug-ins' listeners. */
    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (binding != null) binding.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** What Dart showing a platform view does: the view is created, put in this fragment's view and told it is attached. */
    public PlatformView showPlatformView(String viewType, int viewId, Object args) {
        // FlutterFragment has no such method; in Flutter, Dart asks for platform views over a
        // channel.
        PlatformView view = engine.getPlatformViewRegistry().createView(requireActivity(), viewType, viewId, args);
        root.addView(view.getView());
        view.onFlutterViewAttached(root);
        return view;
    }
}
