package veldenia.ambi.pages;

interface FragmentHost
{
    /**
     * Holds a fragment manager that can be set and read back.
     */
    void setFragmentManager(androidx.fragment.app.Fragment manager);
    androidx.fragment.app.Fragment getFragmentManager();
}
