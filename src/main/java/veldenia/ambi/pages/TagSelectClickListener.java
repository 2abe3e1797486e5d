/*
 * Closes the owner page on any tap and, if the tapped view's tag is a Network2, stores it as
 * selectedNetwork and starts pairing.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.util.UiUtils;

class TagSelectClickListener implements View.OnClickListener
{
  TagSelectClickListener(HueGatewayPage page)
  {
    owner=page;
  }

  @Override
  public void onClick(View view)
  {
    UiUtils.popPage(owner.getCasa(),owner.getParentPopup(),owner);

    // Views with any other tag only close the page.
    if ((view.getTag() instanceof veldenia.ambi.model.Network2))
    {
      owner.selectedNetwork=(veldenia.ambi.model.Network2)view.getTag();
      owner.pairWithSelectedNetwork();
    }
  }

  final HueGatewayPage owner;
}
