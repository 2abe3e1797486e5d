/*
 * Sets the unit's timeout to the picked value divided by 60 with truncation (150 gives 2, 59 gives
 * 0), then calls refreshBehaviour.
 */
package veldenia.ambi.pages;

class MinutesPickedListener implements ValueListener
{

    final UnitPage page;

    MinutesPickedListener(UnitPage unitPage)
    {
        super();
        page = unitPage;
    }

    @Override
    public void onValueChanged(int newValue)
    {
        page.unit.setTimeout(newValue / 60);
        page.refreshBehaviour();
    }

}
