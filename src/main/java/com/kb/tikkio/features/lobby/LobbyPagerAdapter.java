/*
 * Supplies the four lobby pages to a ViewPager: search, wallet, bookmarks and profile, in that
 * order. Each page fragment is created along with the adapter and returned by its getter, which
 * builds a new one only if the field is null. getFragmentTag maps the same page numbers to fixed
 * tag strings.
 */
package com.kb.tikkio.features.lobby;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.kb.tikkio.app.BaseFragment;

public class LobbyPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    /**
     * Created eagerly, so getItem returns the same instance each time for a given page.
     */
    private EventListFragment searchFragment = new EventListFragment();
    private WalletFragment walletFragment = new WalletFragment();
    private BookmarksFragment bookmarksFragment = new BookmarksFragment();
    private ProfileFragment profileFragment = new ProfileFragment();

    public LobbyPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment ret;
        switch (position){
            // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
            // for that page yet.
            case 0:
                ret = getSearchFragment();
                break;
            case 1:
                ret = getWalletFragment();
                break;
            case 2:
                ret = getBookmarksFragment();
                break;
            case 3:
                ret = getProfileFragment();
                break;
            // Any position outside 0 to 3 falls back to the search page.
            default:
                ret = getSearchFragment();
                break;
        }
        return ret;
    }

    @Override
    public int getCount() {
        // Must match the number of pages getItem handles.
        return 4;
    }

    EventListFragment getSearchFragment(){
        if(searchFragment == null){
            searchFragment = new EventListFragment();
        }
        return searchFragment;
    }

    WalletFragment getWalletFragment(){
        if(walletFragment == null){
            walletFragment = new WalletFragment();
        }
        return walletFragment;
    }

    BookmarksFragment getBookmarksFragment(){
        if(bookmarksFragment == null){
            bookmarksFragment = new BookmarksFragment();
        }
        return bookmarksFragment;
    }

    ProfileFragment getProfileFragment(){
        if(profileFragment == null){
            profileFragment = new ProfileFragment();
        }
        return profileFragment;
    }

    // tag of the fragment shown on the given page
    public String getFragmentTag(int page_number) {
        String tag;
        switch (page_number){
            case 0:
                tag = "LobbyActivity.SearchFragment:Search";
                break;
            case 1:
                tag = "LobbyActivity.WalletFragment:Wallet";
                break;
            case 2:
                tag = "LobbyActivity.BookmarksFragment:Bookmarks";
                break;
            case 3:
                tag = "LobbyActivity.ProfileFragment:Profile";
                break;
            // Page numbers outside 0 to 3 get the host tag instead of a page tag.
            default:
                tag = "LobbyActivity:Viewpager host";
                break;
        }
        return tag;
    }

}
