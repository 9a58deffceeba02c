package com.Renrivo.android.slitte.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.web.ChaynsCodesHelper;
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewClient;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.widgets.CounterFab;

/**
 * A tab's web page: the tab comes as the "TAB_ARGS_PARCEL" argument, the page is shown in a
 * pull-to-refresh ChaynsWebView and loaded on first show (or at once if the tab asks for it).
 */
public class NewURLFragment extends Fragment implements IChaynsWebView.CallBridge {

    public static final String TAB_ARGS_PARCEL = "TAB_ARGS_PARCEL";
    public static final String TAB_WITHOUT_ERROR_PAGE = "TAB_WITHOUT_ERROR_PAGE";
    public static final String TAB_WITHOUT_LONG_LOAD_TIMEOUT = "TAB_WITHOUT_LONG_LOAD_TIMEOUT";
    public static final String TAB_WITHOUT_CODES_API = "TAB_WITHOUT_CODES_API";

    private ChaynsSwipeToRefreshWebView refreshableView;
    private View rlTappPlaceholderContainer;
    private ViewGroup urlTappFragmentLayout;
    private Tab tab;
    private boolean pageRequested;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_url, container, false);
        urlTappFragmentLayout = (ViewGroup) root;
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        tab = args.getParcelable(TAB_ARGS_PARCEL);
        if (tab == null) tab = new Tab();

        rlTappPlaceholderContainer = root.findViewById(R.id.rlTappPlaceholderContainer);
        rlTappPlaceholderContainer.setTag(tab);
        ProgressBar progressBar = root.findViewById(R.id.pbUrlFragment);
        CounterFab fab = root.findViewById(R.id.fabUrlFragment);

        refreshableView = new ChaynsSwipeToRefreshWebView(requireContext(),
                (RelativeLayout) rlTappPlaceholderContainer, progressBar, fab, this, tab);
        ((FrameLayout) root.findViewById(R.id.flWebViewContainer)).addView(refreshableView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ChaynsWebView webView = refreshableView.getRefreshView();
        ChaynsWebViewClient client = new ChaynsWebViewClient(requireActivity(), webView, rlTappPlaceholderContainer);
        client.setDisableErrorPage(args.getBoolean(TAB_WITHOUT_ERROR_PAGE, false));
        client.setDisableLongLoadTimeout(args.getBoolean(TAB_WITHOUT_LONG_LOAD_TIMEOUT, false));
        webView.setWebViewClient(client);
        if (!args.getBoolean(TAB_WITHOUT_CODES_API, false)) {
            webView.setCodeForwarder(code -> {
                ChaynsCodesHelper.forwardChaynsCode(requireContext(), webView.getChaynsWebView(), code);
                return kotlin.Unit.INSTANCE;
            });
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(TAB_ARGS_PARCEL)) {
            refreshableView.restoreState(savedInstanceState);
            pageRequested = true;
        } else if (tab.getLoadOnFirstShow()) {
            loadPage();
        }
        reloadColormode(getActivity());
        return root;
    }

    /** Loads the tab's URL with the parameters it was selected with. */
    private void loadPage() {
        String url = tab.getUrl();
        if (url == null || refreshableView == null) return;
        pageRequested = true;
        String param = SlitteApp.Companion.getTappURLParam(tab.getTappID());
        if (param != null && !param.isEmpty()) url += (url.contains("?") ? "&" : "?") + param;
        final int tappId = tab.getTappID();
        refreshableView.getRefreshView().loadUrl(url, () -> {
            SlitteApp.Companion.removeTappURLParam(tappId);
            return kotlin.Unit.INSTANCE;
        });
    }

    /** The fragment became the visible tab: the page is loaded if it was not yet. */
    public void onVisible() {
        if (!pageRequested) loadPage();
        ChaynsWebView webView = getWebView();
        if (webView != null) {
            if (!webView.isResumed()) webView.onResume();
            webView.getChaynsWebView().tappVisibilityChanged("onFocus");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ChaynsWebView webView = getWebView();
        if (webView != null && !webView.isResumed()) webView.onResume();
    }

    @Override
    public void onPause() {
        ChaynsWebView webView = getWebView();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        ChaynsWebView webView = getWebView();
        if (webView != null) {
            webView.saveState(outState);
            outState.putParcelable(TAB_ARGS_PARCEL, tab);
        }
    }

    @Override
    public void onDestroyView() {
        ChaynsWebView webView = getWebView();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        refreshableView = null;
        pageRequested = false;
        super.onDestroyView();
    }

    @Nullable
    public ChaynsWebView getWebView() {
        return refreshableView != null ? refreshableView.getRefreshView() : null;
    }

    @Nullable
    public ChaynsSwipeToRefreshWebView getRefreshableView() {
        return refreshableView;
    }

    public boolean getRefreshableViewEnabled() {
        return refreshableView != null && refreshableView.getRefreshableViewEnabled();
    }

    /** Reloads the tapp after its token was renewed, so the page starts with the new one. */
    public void reloadToken(boolean renewedToken) {
        ChaynsWebView webView = getWebView();
        if (webView != null) webView.reload();
    }

    public boolean isWebviewPaused() {
        ChaynsWebView webView = getWebView();
        return webView == null || !webView.isResumed();
    }

    /** Applies the light or dark background after the color mode changed. */
    public void reloadColormode(@Nullable Activity activity) {
        boolean dark = SlitteApp.Companion.isDarkModeOn(activity != null ? activity : getContext());
        int background = dark ? Color.parseColor("#1E1E1E") : Color.parseColor("#F9F9F9");
        if (rlTappPlaceholderContainer != null) rlTappPlaceholderContainer.setBackgroundColor(background);
    }

    public void reloadColormode() {
        reloadColormode(getActivity());
    }

    public void reloadColorMode() {
        reloadColormode(getActivity());
    }

    /** The fragment's root layout, e.g. for a snapshot of the shown page. */
    public ViewGroup getUrlTappFragmentLayout() {
        return urlTappFragmentLayout;
    }
}
