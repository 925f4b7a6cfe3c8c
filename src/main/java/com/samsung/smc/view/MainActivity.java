/*
 * Hosts three kinds of web content: a main web view built at runtime, a category web view in an
 * end-side drawer, and a stack of PopupFragment popups in R.id.container. With no stored login key
 * it starts LoginActivity with request 101, and loads home when that returns RESULT_OK. A "url"
 * from the launching or a new intent waits in pendingUrl until home loads. Popups live on the
 * fragment back stack with the url as tag. Closing one sends its result to the parent popup or to
 * the main page as a JavaScript call built by JsCallBuilder.
 */
package com.samsung.smc.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.samsung.smc.R;
import com.samsung.smc.component.SMCWebView;
import com.samsung.smc.helper.AppCache;
import com.samsung.smc.helper.JsCallBuilder;
import com.samsung.smc.helper.UrlBuilder;

import app.common.SmcLog;
import popup.PopupFragment;

public class MainActivity extends WebContentActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code 101 is what onActivityResult matches to load home after a successful login.
     */
    protected void showLogin() {
        final Intent loginActivityIntent = new Intent(this, LoginActivity.class);
        loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(loginActivityIntent, 101);
    }

    /**
     * Blanks the page and clears history before removing the view. It then attaches null, which is
     * the state loadHome checks for before building a fresh view with addWebView.
     */
    public void resetWebView() {
        final LinearLayout webLayout = findViewById(R.id.layout_main);
        if (getWebView() != null) {
            loadPage("javascript:");
            loadPage("about:blank");
            getWebView().clearHistory();
            getWebView().clearView();
        }

        webLayout.removeAllViews();
        attachWebView(null);
    }

    private SMCWebView categoryView;
    private DrawerLayout drawerLayout;
    /**
     * URL waiting to open after login; it survives recreation through onSaveInstanceState.
     */
    private String pendingUrl;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        SmcLog.debug("MAIN", "onActivityResult[" + requestCode + ", " + resultCode);
        if (resultCode == 999) {
            super.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        } else if (resultCode == 997) {
            loadPage(UrlBuilder.getMainUrl(MainActivity.this));
            return;
        } else if (resultCode == 901) {
            leaveToLogin();
            return;
        }
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    loadHome();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        SmcLog.debug("MAIN", "onBackPressed");
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else if (getCurrentPopup() == null) {
            super.onBackPressed();
        } else {
            if (TextUtils.isEmpty(getCurrentPopup().getBackCallback())) {
                closePopup("");
            } else {
                getCurrentPopup().setUrl(JsCallBuilder.buildVoidCall(getCurrentPopup().getBackCallback()));
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        SmcLog.info("MAIN", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        categoryView = findViewById(R.id.category);
        categoryView.setCategory(true);
        categoryView.initialize(this);

        addWebView();

        setupDrawer();
        // On a fresh start, the login key decides between login and home. After recreation, the
        // saved pendingUrl is restored and both pages reload without checking the key.
        if (savedInstanceState == null) {
            pendingUrl = getIntent().getStringExtra("url");
            if (TextUtils.isEmpty(AppCache.getInstance().getLoginKey(this))) {
                showLogin();
            } else {
                loadHome();
            }
        } else {
            pendingUrl = savedInstanceState.getString("url");
            loadPage(UrlBuilder.getMainUrl(this));
            categoryView.loadUrl(UrlBuilder.getCategoryUrl(this));
        }
        SmcLog.debug("MAIN", "loginKey : " + (TextUtils.isEmpty(AppCache.getInstance().getLoginKey(this)) ? "none" : "set"));
    }

    /**
     * The category page reloads each time. A pending URL replaces the main page only after all
     * popups and the drawer close, and it is cleared so it opens once.
     */
    private void loadHome() {
        categoryView.loadUrl(UrlBuilder.getCategoryUrl(this));
        if (getWebView() == null) {
            addWebView();
        }
        if (TextUtils.isEmpty(pendingUrl)) {
            loadPage(UrlBuilder.getMainUrl(this));
        } else {
            closeAllPopups();
            loadPage(pendingUrl);
            pendingUrl = null;
        }
    }

    /**
     * The drawer is locked closed, so swipes cannot open it and only openDrawer shows it.
     */
    private void setupDrawer() {
        final Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        final Context context = getWindow().getContext();
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final float density = metrics.density;
        // 315 dp in pixels, truncated by the cast; at density 2.625 that is 826.875, which becomes
        // 826 px.
        final int drawerWidth = (int) (density * 315.0F);

        SmcLog.debug("MAIN", "dpi" + drawerWidth);
        SmcLog.debug("MAIN", "size X" + size.x);
        SmcLog.debug("MAIN", "size Y" + size.y);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        SmcLog.debug("MAIN", "getResources().getDisplayMetrics().widthPixels" + getResources().getDisplayMetrics().widthPixels);

        final DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
        params.width = drawerWidth;
        navigationView.setLayoutParams(params);
    }

    /**
     * Each call adds a full-size view to layout_main and makes it the base class's current web
     * view.
     */
    private void addWebView() {
        final LinearLayout webLayout = findViewById(R.id.layout_main);
        final LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        final SMCWebView newWebView = new SMCWebView(MainActivity.this);
        newWebView.setLayoutParams(layoutParam);
        webLayout.addView(newWebView);
        attachWebView(newWebView);
    }

    @Override
    protected void onDestroy() {
        SmcLog.info("MAIN", "onDestroy");
        super.onDestroy();
    }

    /**
     * With no key it shows login and keeps the URL for loadHome. Otherwise it closes popups and
     * opens the URL at once. An intent without "url" sets pendingUrl to null.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        SmcLog.debug("MAIN", "onNewIntent");
        pendingUrl = intent.getStringExtra("url");
        if (TextUtils.isEmpty(AppCache.getInstance().getLoginKey(this))) {
            showLogin();
        } else if (!TextUtils.isEmpty(pendingUrl)) {
            closeAllPopups();
            loadPage(pendingUrl);
            pendingUrl = null;
        }
        super.onNewIntent(intent);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onPause() {
        SmcLog.info("MAIN", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        SmcLog.info("MAIN", "onResume");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        SmcLog.debug("MAIN", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putString("url", pendingUrl);
    }

    /**
     * The URL is both the fragment tag and the back-stack name, so a second request for a URL
     * already shown is logged and dropped. The new popup records the current top popup as its
     * parent, so closing it reports back there.
     */
    public void addPopup(final String name, final String url, final String callbackName) {
        SmcLog.debug("MAIN", "add");
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        final PopupFragment popup = new PopupFragment();
        popup.setName(name);
        popup.setCallbackName(callbackName);
        popup.setUrl(url);

        final PopupFragment currentPopup = getCurrentPopup();
        if (currentPopup != null) {
            popup.setParentPopup(currentPopup);
        }

        if (getSupportFragmentManager().findFragmentByTag(url) == null) {
            SmcLog.info("MAIN", "popup");
            transaction.add(R.id.container, popup, url);
            transaction.addToBackStack(url);
            transaction.commit();
        } else {
            SmcLog.warn("MAIN", "Illegal request, Duplicated url request");
        }
    }


    /**
     * If the popup has a callback name, data is passed as a string argument to that function, in
     * the parent popup if one exists and otherwise in the main web view. popBackStackImmediate
     * removes the popup synchronously, so getCurrentPopup right after returns the one below.
     */
    public void closePopup(final String data) {
        SmcLog.debug("MAIN", "close");
        final PopupFragment currentPopup = getCurrentPopup();
        if (currentPopup != null) {
            if (!TextUtils.isEmpty(getCurrentPopup().getCallbackName())) {
                if (currentPopup.getParentPopup() == null) {
                    getWebView().loadUrl(JsCallBuilder.buildStringCall(getCurrentPopup().getCallbackName(), data));
                } else {
                    currentPopup.getParentPopup().setUrl(JsCallBuilder.buildStringCall(getCurrentPopup().getCallbackName(), data));
                }
            }
            SmcLog.info("MAIN", "close");
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private String categoryCallback;

    /**
     * The callback is stored only while the drawer is closed; calling again while it is open keeps
     * the earlier callback.
     */
    public void openDrawer(String callback) {
        if (!drawerLayout.isDrawerOpen(GravityCompat.END)) {
            categoryCallback = callback;
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    /**
     * An empty data string closes the drawer without calling the callback; any other value is
     * passed to it in the main page. categoryCallback is not cleared afterwards.
     */
    public void closeDrawer(String data) {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            if (!TextUtils.isEmpty(categoryCallback)) {
                SmcLog.debug("MAIN", JsCallBuilder.buildStringCall(categoryCallback, data));
                if (!data.equals("")) {
                    loadPage(JsCallBuilder.buildStringCall(categoryCallback, data));
                }
            }
            drawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    public SMCWebView getCategoryView() {
        return categoryView;
    }

    /**
     * Each closePopup pops one entry synchronously, so the loop ends once the container is empty;
     * popups with callbacks still report an empty string.
     */
    public void closeAllPopups() {
        SmcLog.debug("MAIN", "closeAll : " + getCurrentPopup());
        closeDrawer("");
        while (getCurrentPopup() != null) {
            closePopup("");
            SmcLog.debug("MAIN", "close : " + getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    /**
     * The top popup is whatever fragment currently sits in R.id.container; null means no popup is
     * open.
     */
    public PopupFragment getCurrentPopup() {
        final PopupFragment popup = (PopupFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        SmcLog.debug("MAIN", "getCurrentPopup : " + popup);
        return popup;
    }


}
