package veldenia.ambi.pages;

interface FragmentHost
{
    /**
     * Holds the fragment attached over this page, set and read back.
     */
    void setAttachedFragment(androidx.fragment.app.Fragment fragment);
    androidx.fragment.app.Fragment getAttachedFragment();
}
