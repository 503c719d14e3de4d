package com.calvotia.rezpectordev;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // find views
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // configure toolbar
        if (toolbar != null) {
            // This must run before getSupportActionBar so that the toolbar is the bar it returns.
            // Without a toolbar the call below may still return null, hence the null check.
            setSupportActionBar(toolbar);
        }

        // configure action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource is a format string that takes the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // initialize view content
        TextView view;
        view = (TextView) findViewById(R.id.app_version);
        if (view != null) {
            // The version name is put into the format string and the result is parsed with
            // Html.fromHtml, so any markup in the resource is rendered instead of shown as text.
            view.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
        }

        view = (TextView) findViewById(R.id.app_developer);
        if (view != null) {
            String developedBy = "indonesia";
            // The developer name is wrapped in bold tags before formatting, and fromHtml below
            // turns those tags into styling. The view is then made visible explicitly.
            String text = getString(R.string.about_dialog_developed_by, "<b>" + developedBy + "</b>");
            view.setText(Html.fromHtml(text));
            view.setVisibility(View.VISIBLE);
        }

        view = (TextView) findViewById(R.id.build_version);
        if (view != null) {
            // Unlike the lines above, this text is not passed through Html.fromHtml, so any markup
            // in this resource would appear as literal text.
            view.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        view = (TextView) findViewById(R.id.copyright);
        if (view != null) {
            String year = "2017";
            view.setText(getString(R.string.about_dialog_copyright, year));
        }

        View otherView;
        otherView = findViewById(R.id.analytics_notice);
        if (otherView != null) {
            otherView.setVisibility(View.GONE);
        }

        otherView = findViewById(R.id.about_separator);
        if (otherView != null) {
            otherView.setVisibility(View.VISIBLE);
        }

        otherView = findViewById(R.id.about_andromo);
        if (otherView != null) {
            otherView.setVisibility(View.GONE);
        }

        otherView = findViewById(R.id.andromo_logo);
        if (otherView != null) {
            otherView.setVisibility(View.GONE);
        }

        otherView = findViewById(R.id.andromo_banner);
        if (otherView != null) {
            otherView.setVisibility(View.GONE);
        }

        view = (TextView) findViewById(R.id.custom_text);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // After finishing, the code still falls through to the superclass, whose return
                // value is passed back.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
