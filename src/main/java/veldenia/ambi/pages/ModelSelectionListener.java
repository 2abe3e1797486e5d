package veldenia.ambi.pages;

/**
 * Applies the fixture picked in the profile selector as the unit's override.
 */
class ModelSelectionListener implements AppearanceSelectionPage.SelectionListener
{
    @Override
    public void onSelected(veldenia.ambi.model.Fixture m)
    {
        // Clear the image before applying the selected fixture
        page.unit.setImage(null);

        page.unit.setOverride(m);
    }

    ModelSelectionListener(UnitPage page)
    {
        this.page=page;
    }
    final UnitPage page;
}
