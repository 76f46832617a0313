/*
 * Main tabbed screen: a ViewPager of five root fragments, kept in step with a radio-button tab
 * bar, plus a left navigation drawer and a header that shows either a back button or a drawer
 * button. Each page's root fragment holds its own child back stack. Back navigation, the header
 * buttons and campaign navigation all act on the root fragment whose position matches the pager's
 * current item. On a fresh start it may show one tip-of-the-day dialog. For a signed-out user it
 * saves a screenshot to a cached PNG and opens the subscription flow with it, and a campaignId
 * extra opens that campaign's details after a short delay.
 */
package com.draderix.eren1.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.subscribe.SubscribeStep1Activity;
import com.draderix.eren1.fragments.BrandsFragment;
import com.draderix.eren1.fragments.ContactUsFragment;
import com.draderix.eren1.fragments.PhoneNumberFragment;
import com.draderix.eren1.fragments.RootFragment;
import com.draderix.eren1.fragments.StoresFragment;
import com.draderix.eren1.fragments.TipOfTheDayDialogFragment;
import com.draderix.eren1.fragments.campaigns.CampaignDetailsFragment;
import com.draderix.eren1.fragments.campaigns.CampaignsFragment;
import com.draderix.eren1.fragments.campaigns.CampaignsTabFragment;
import com.draderix.eren1.fragments.drawer.NavigationDrawerFragment;
import com.draderix.eren1.models.Campaign;
import com.draderix.eren1.models.TipOfTheDay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
  RadioGroup.OnCheckedChangeListener, RootFragment.Listener, TipOfTheDayDialogFragment.Listener,
  NavigationDrawerFragment.Listener {

  /**
   * Tab bar button ids in page order: index i here is pager position i. This order must match the
   * switch in PagerAdapter.getItem, and its length sets the page count.
   */
  private static final int[] TABS = {
    R.id.campaigns,
    R.id.brands,
    R.id.stores,
    R.id.phone,
    R.id.connect
  };

  public static void start(Context context) {
    Intent i = new Intent(context, MainActivity.class);
    context.startActivity(i);
  }

  /**
   * The id travels as the campaignId extra, which onCreate checks to open that campaign's details.
   */
  public static void start(Context context, long campaignId) {
    Intent i = new Intent(context, MainActivity.class);
    i.putExtra("campaignId", campaignId);
    context.startActivity(i);
  }

  private View rootView;
  private DrawerLayout drawerLayout;
  private ViewPager viewPager;
  private ImageButton backButton;
  private ImageButton drawerButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    rootView = findViewById(R.id.parentPanel);
    // The drawing cache is turned on early so the screenshot runnable below and getScreenshot can
    // read the rendered view.
    rootView.setDrawingCacheEnabled(true);

    backButton = (ImageButton) findViewById(R.id.backButton);
    backButton.setOnClickListener(this);

    drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
    // A transparent scrim leaves the content behind an open drawer undimmed.
    drawerLayout.setScrimColor(Color.TRANSPARENT);

    drawerButton = (ImageButton) findViewById(R.id.drawerButton);
    drawerButton.setOnClickListener(this);

    RadioGroup tabBar = (RadioGroup) findViewById(R.id.tabBar);

    viewPager = (ViewPager) findViewById(R.id.viewPager);
    // Keeps up to two pages on each side of the current one attached while the user switches
    // between nearby tabs.
    viewPager.setOffscreenPageLimit(2);
    FragmentPagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(0);

    viewPager.addOnPageChangeListener(this);

    tabBar.setOnCheckedChangeListener(this);

    // Runs only on a fresh start, so a restore does not show the tip again. The first published
    // tip whose id differs from the one stored as "don't show" is shown. The break limits this to
    // one dialog, and the "dialog" tag lets onNotificationTapped find it.
    if (savedInstanceState == null) {
      List<TipOfTheDay> tips = getMemoryStorage().tipOfTheDays;
      for (TipOfTheDay t : tips) {
        if (t.isPublished && t.id != ErenHoldingPreferences.getDontShowTipOfTheDayId(this)) {
          TipOfTheDayDialogFragment.instantiate(t).show(getSupportFragmentManager(), "dialog");
          break;
        }
      }
    }

    // The drawing cache stays null until the view has been drawn, so the runnable re-posts itself
    // to the main thread until a bitmap exists. It then writes the bitmap as a PNG into the cache
    // dir and passes that path to the subscription screen.
    if (!ErenHoldingPreferences.isLoggedIn(this)) {
      final Handler screenshotHandler = new Handler();
      screenshotHandler.post(new Runnable() {
        @Override
        public void run() {
          Bitmap background = rootView.getDrawingCache();
          if (background == null) {
            screenshotHandler.post(this);
          } else {
            File imagePath = new File(getCacheDir() + "/backgroundCache.png");
            FileOutputStream fos = null;
            try {
              fos = new FileOutputStream(imagePath);
              background.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
              Log.e("MainActivity", e.getMessage(), e);
            } finally {
              if (fos != null) {
                try {
                  fos.flush();
                  fos.close();
                } catch (IOException e) {
                }
              }
            }

            SubscribeStep1Activity.start(MainActivity.this, imagePath.getPath());
          }
        }
      });
    }

    if (getIntent().hasExtra("campaignId")) {
      onNotificationTapped(getIntent());
    }
  }

  /**
   * Turns the cache on again in case it was disabled, then returns the current capture, which is
   * null before the view's first draw.
   */
  public Bitmap getScreenshot() {
    rootView.setDrawingCacheEnabled(true);
    return rootView.getDrawingCache();
  }

  /**
   * The 500 ms delay gives the pager and its fragments time to be set up before the lookup. The
   * extra is checked again inside the runnable.
   */
  private void onNotificationTapped(final Intent intent) {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (intent.hasExtra("campaignId")) {
          // A tip dialog shown from onCreate would cover the details, so a visible one is
          // dismissed. State loss is allowed because this runs from a posted callback.
          TipOfTheDayDialogFragment dialogFragment = (TipOfTheDayDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
          if (dialogFragment != null && dialogFragment.isVisible()) {
            dialogFragment.dismissAllowingStateLoss();
          }

          // A missing id reads as 0. An id with no matching campaign in memory storage opens
          // nothing.
          long campaignId = intent.getLongExtra("campaignId", 0);

          // The pager moves to index 0 before the lookup, so getCurrentRootFragment returns the
          // root fragment at that position and the details are added there.
          viewPager.setCurrentItem(0);
          Campaign campaign = null;
          for (Campaign c : getMemoryStorage().campaigns) {
            if (c.id == campaignId) {
              campaign = c;
              break;
            }
          }

          if (campaign != null) {
            RootFragment rootFragment = getCurrentRootFragment();
            if (rootFragment != null) {
              rootFragment.onAddFragment(CampaignDetailsFragment.instantiate(campaign));
            }
          }
        }
      }
    }, 500);
  }

  /**
   * The back button shows while the root fragment has child entries to pop. The drawer button
   * shows when the root fragment is at its first screen.
   */
  private void updateActionBar(RootFragment currentRootFragment) {
    if (currentRootFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
      backButton.setVisibility(View.VISIBLE);
      drawerButton.setVisibility(View.GONE);
    } else {
      backButton.setVisibility(View.GONE);
      drawerButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackStackChanged(RootFragment sender) {
    // Back stack changes on pages not in view are ignored, since the header reflects only the
    // current page.
    if (sender.getPosition() == viewPager.getCurrentItem()) {
      updateActionBar(sender);
    }
  }

  /**
   * Matches each root fragment by the position it was created with. The fragment manager's list
   * also holds other fragments, such as the tip dialog, and is in no page order. Returns null if
   * the current page's fragment is not in the list.
   */
  private RootFragment getCurrentRootFragment() {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    for (Fragment f : fragments) {
      if (f instanceof RootFragment) {
        RootFragment rootFragment = (RootFragment) f;
        if (rootFragment.getPosition() == viewPager.getCurrentItem()) {
          return rootFragment;
        }
      }
    }

    return null;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Turns a tab id into its page index. For example, the stores button is index 2 in TABS, so
    // page 2 is shown and the header is refreshed for it.
    for (int i = 0; i < TABS.length; i++) {
      if (TABS[i] == checkedId) {
        viewPager.setCurrentItem(i);
        updateActionBar(getCurrentRootFragment());
      }
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  /**
   * Keeps the tab bar in step with swipes by checking the matching radio button, which also
   * reaches onCheckedChanged for the same index. It then hides the keyboard and tells every root
   * fragment whether it is now the shown page.
   */
  @Override
  public void onPageSelected(int position) {
    ((RadioButton) findViewById(TABS[position])).setChecked(true);
    updateActionBar(getCurrentRootFragment());

    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Anything thrown by the fragments' scroll callbacks is printed and swallowed here rather than
    // escaping the page change.
    try {
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      for (Fragment f : fragments) {
        if (f instanceof RootFragment) {
          RootFragment rootFragment = (RootFragment) f;
          if (position == rootFragment.getPosition()) {
            rootFragment.onViewPagerScrolledIn();
          } else {
            rootFragment.onViewPagerScrolledOut();
          }
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.backButton:
        // Pops one entry from the current page's child stack; nothing happens if no root fragment
        // matches the current page.
        RootFragment rf = getCurrentRootFragment();
        if (rf != null) {
          rf.getChildFragmentManager().popBackStack();
        }
        break;
      case R.id.drawerButton:
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
          drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
          drawerLayout.openDrawer(Gravity.LEFT);
        }
        break;
    }
  }

  @Override
  public void onNavigateToCampaign(Campaign campaign) {
    List<Campaign> campaigns = getMemoryStorage().campaigns;
    for (Campaign c : campaigns) {
      if (c.id == campaign.id) {
        viewPager.setCurrentItem(0);

        RootFragment rf = getCurrentRootFragment();
        CampaignDetailsFragment fragment = CampaignDetailsFragment.instantiate(c);
        rf.onAddFragment(fragment);
      }
    }
  }

  @Override
  public void closeDrawer() {
    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      drawerLayout.closeDrawer(Gravity.LEFT);
    }
  }

  @Override
  public void onBackPressed() {
    // Back handling order: close an open drawer first, else pop the current page's child stack,
    // else fall back to the default behaviour.
    Fragment currentRootFragment = getCurrentRootFragment();
    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      drawerLayout.closeDrawer(Gravity.LEFT);
    } else if (currentRootFragment != null && currentRootFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
      currentRootFragment.getChildFragmentManager().popBackStack();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Builds each page's root fragment from its content class name and its position. That position
   * is what getCurrentRootFragment and onBackStackChanged compare with the pager's current item.
   */
  private static class PagerAdapter extends FragmentPagerAdapter {

    public PagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment result;

      switch (position) {
        case 0:
          result = CampaignsTabFragment.instantiate(CampaignsFragment.class.getName(), position);
          break;
        case 1:
          result = RootFragment.instantiate(BrandsFragment.class.getName(), position);
          break;
        case 2:
          result = RootFragment.instantiate(StoresFragment.class.getName(), position);
          break;
        case 3:
          result = RootFragment.instantiate(PhoneNumberFragment.class.getName(), position);
          break;
        case 4:
          result = RootFragment.instantiate(ContactUsFragment.class.getName(), position);
          break;
        default:
          // Positions past the five pages are rejected.
          throw new UnsupportedOperationException();
      }

      return result;
    }

    @Override
    public int getCount() {
      return TABS.length;
    }
  }
}
