/*
 * Extends the platform toolbar with a replaceable custom navigation view at the start and any
 * number of action icons at the end, coloured from the colorToolbarIcon theme attribute like the
 * title. Navigation clicks go through a listener field that is read at click time, so
 * setNavigationClickListener may be called before or after setNavigationView.
 */
package com.norneno.presentation.base.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.bottomdialog.ColorUtils;
import app.ui.toolbar.NavigationIcon;
import app.ui.toolbar.ToolbarAction;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import ru.NorneNo.EssentukiShawerma.R;

/** The app's toolbar: a title, a navigation view at the start and action icons at the end. */
public class FSToolbar extends Toolbar {

    @Nullable
    private NavigationIcon navigationView;
    @Nullable
    private Function0<Unit> navigationClickListener;

    public FSToolbar(Context context) {
        this(context, null);
    }

    public FSToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setTitleTextColor(ColorUtils.INSTANCE.getColorFromAttr(context, R.attr.colorToolbarIcon));
    }

    @Nullable
    public NavigationIcon getNavigationView() {
        return navigationView;
    }

    public void setNavigationView(@Nullable NavigationIcon view) {
        // The old view is removed before a new one is added, so at most one navigation view is
        // kept; passing null just removes it.
        if (navigationView != null) removeView(navigationView);
        navigationView = view;
        if (view != null) {
            // Start gravity places it at the toolbar's leading edge.
            addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
            view.setOnClickListener(v -> {
                if (navigationClickListener != null) navigationClickListener.invoke();
            });
        }
    }

    public void setNavigationClickListener(@Nullable Function0<Unit> listener) {
        navigationClickListener = listener;
    }

    public void addAction(ToolbarAction action) {
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(action.getIconRes());
        icon.setColorFilter(ColorUtils.INSTANCE.getColorFromAttr(getContext(), R.attr.colorToolbarIcon));
        int padding = ColorUtils.INSTANCE.dpToPx(getContext(), 12);
        icon.setPadding(padding, padding, padding, padding);
        icon.setOnClickListener(v -> {
            // The action's callback is read when the icon is clicked, so a callback set after
            // addAction still runs; a null callback makes the click do nothing.
            if (action.getAction() != null) action.getAction().invoke();
        });
        // Each call adds another icon at the end; nothing here removes earlier ones.
        addView(icon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        action.attach(icon);
    }
}
