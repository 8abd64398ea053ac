/*
 * A dashboard screen that sets up the shared DashboardActivity base through overridden getters for
 * layout, spans, decoration, ads, toolbar and analytics, and opens another activity when a grid
 * item is tapped. The class names of those activities come from the activity_000_classes string
 * array, indexed by item position. When shared-element transitions are on, a tap first gives the
 * item's views transition names and pairs them with names taken from the target activity's app bar
 * layout. After each launch the NavigationState counters are reset. Static fields hold one feature
 * checker and one lazily built item binding helper for all instances.
 */
package com.evretec.laser.sounds;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.evretec.laser.sounds.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ItemClickListener {
    /**
     * Constant true, so isRootDashboard() reports true, and isParentReachable() evaluates false
     * while that method is not overridden.
     */
    private static final boolean rootDashboard = true;
    /**
     * Shared by every instance; it is created on the first getItemBindingUtils() call and reused
     * after that.
     */
    private static DashboardItemBindingUtils itemBindingUtils;
    /**
     * Built once in the static initializer below, before any instance exists, so
     * isParentReachable() can call it without a null check.
     */
    private static AndromoActivity.FeatureChecker featureChecker;
    
    static {
        featureChecker = new AndromoActivity.FeatureChecker();
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP means a start brings an existing instance of this dashboard forward
     * and finishes the activities above it in the task, instead of stacking a second copy.
     */
    public static Intent createIntent(Context context) {
        final Intent intent = new Intent(context, Dashboard_000.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        return intent;
    }
    
    /**
     * Returned by getShowAdsOnDashboard(); nothing in this class changes it after construction.
     */
    private boolean adsEnabled = true;
    /**
     * Returned by getBackgroundImageEnabled(); it stays false, which matches the 0 drawable id
     * returned below.
     */
    private boolean backgroundImageEnabled = false;

    @Override
    protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this, this, "3:1");
    }

    /**
     * Walks the view tree depth first and clears each background drawable's callback so the
     * drawable no longer points back at its view, then empties each ViewGroup. Children are
     * visited before removeAllViews(), because after removal getChildCount() is 0 and the subtree
     * would be skipped. A null view returns at once.
     */
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return backgroundImageEnabled;
    }

    /**
     * Class.cast passes null through and throws ClassCastException for a binding of any other
     * type.
     */
    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads through the given context, while getParentClassNamesArray() reads the same array
        // from this activity; onItemClick indexes that array by position.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Lazily created on first use, then returned unchanged to every instance.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }

        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return adsEnabled;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Needs both a non-root dashboard and the "material" feature enabled for this activity.
        return !isRootDashboard() && (featureChecker.isEnabled(this, "material"));
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    /**
     * Maps the tapped position to a class name and starts that activity through ActivityLauncher,
     * with the same launch call in both branches.
     */
    public void onItemClick(View rootView, int position, long itemId, final ViewDataBinding binding) {
        getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);

        // A position at or past the end of the class array does nothing, so an item with no
        // matching class starts no activity and leaves NavigationState as it was.
        if (position < classes.length) {
            String className = classes[position];

            if (sharedElementsEnabled) {
                // Reads the app_bar_layout attribute from the theme of the activity about to open,
                // so the names chosen below follow that activity's app bar and not this one's.
                int layoutId = ThemeUtils.getResourceId(ThemeUtils.getTheme(this, className), R.attr.app_bar_layout);
                boolean collapsingTitle = layoutId == R.layout.collapsing_app_bar_no_image;
                boolean collapsingImage = layoutId == R.layout.collapsing_app_bar_with_image;
                boolean toolbarTitle = layoutId == R.layout.standard_app_bar_no_image;
                // Only app bar layouts that show an image can take the item image as the activity image
                boolean hasImage = !(collapsingTitle || toolbarTitle);
                
                final DashboardItemBinding b = (DashboardItemBinding) binding;

                if (b.itemRoot != null) {
                    // Names carry the item id so each item gets distinct names; for example,
                    // itemId 7 gives item_root_7 and item_image_7.
                    ViewCompat.setTransitionName(b.itemRoot, "item_root_" + itemId);
                }

                if (b.itemImage != null) {
                    ViewCompat.setTransitionName(b.itemImage, "item_image_" + itemId);
                }
                
                final View statusBarBg = findViewById(android.R.id.statusBarBackground);
                final View navigationBarBg = findViewById(android.R.id.navigationBarBackground);
        
                // Construct a list of shared elements and add each of our pairs to it
                List<Pair> sharedElements = new ArrayList<>(8);
                
                if (b.itemImage != null) {
                    // An image pairs with activity_image only when it is not a plain ColorDrawable
                    // and the target layout shows an image; for example, a bitmap icon with
                    // collapsing_app_bar_with_image gives activity_image, and with
                    // standard_app_bar_no_image gives app_bar_layout.
                    sharedElements.add(Pair.create(b.itemImage, 
                        !(b.itemImage.getDrawable() instanceof ColorDrawable) && hasImage
                        ? "activity_image" : "app_bar_layout"));
                }
                
                if (b.itemTitle != null) {
                    ViewCompat.setTransitionName(b.itemTitle, "item_title_" + itemId);
                    // Either collapsing layout pairs the title with collapsing_toolbar; every
                    // other layout pairs it with toolbar.
                    sharedElements.add(Pair.create(b.itemTitle, 
                        collapsingTitle || collapsingImage ? "collapsing_toolbar" : "toolbar"));
                }
                
                // These strings are the framework's own transition names for the status and
                // navigation bar backgrounds.
                sharedElements.add(Pair.create(statusBarBg, "android:status:background"));
                sharedElements.add(Pair.create(navigationBarBg, "android:navigation:background"));
                sharedElements.add(Pair.create(toolbar, "toolbar"));
        
                // Convert that list to the appropriate array
                sharedElements.toArray(new Pair[sharedElements.size()]);
                
                ActivityLauncher.start(this, classes[position]);
            } else {
                ActivityLauncher.start(this, classes[position]);
            }
            
            // Reset after the launch in either branch.
            NavigationState.navigated = false;
            NavigationState.navigationCount = 0;
        }
    }
    
    @Override
    public void onItemClick(View view, BindingViewHolder holder) {
        // Passes on the holder's current adapter position, its item id and its binding.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
