/*
 * Builds a popup page that lists the network types from a string array resource, one tappable row
 * per entry. Each row shows a type icon, the entry's title, a description picked by the
 * NetworkType at that index, and a check mark on the type the NetworkPage selector currently
 * holds. Rows carry their NetworkType as a tag and each gets a TagClickListener built on this
 * page, while the action bar's back button pops the page from its parent popup.
 */
package veldenia.ambi.pages;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.model.NetworkType;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class NetworkTypePage extends PopupFragment implements View.OnClickListener
{
  //////////////////////////////////////////////////////////////////////////
  // Implementation of PopupFragment
  //////////////////////////////////////////////////////////////////////////

  @Override
  void onSetup()
  {
    View v=getView();
    v.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

    LinearLayout typeList=v.findViewById(R.id.network_type_list);
    // Clearing first keeps a repeated setup from adding the rows twice.
    typeList.removeAllViews();

    String[] entries=UiUtils.getResources(getCasa()).getStringArray(R.array.networktypes);
    // The array position is turned into a type by NetworkType.fromIndex, so the array order
    // decides which type each title belongs to; it is incremented once per row.
    int index=0;
    for (String s:entries)
    {
      NetworkType typ=NetworkType.fromIndex(index);
      LinearLayout entry=new LinearLayout(getCasa());
      entry.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
      entry.setOrientation(LinearLayout.HORIZONTAL);
      entry.setBackground(UiUtils.getDrawable(getCasa(),R.drawable.list_item_background));
      // A 90 dp minimum row height in pixels, e.g. density 3 gives 270; h is then reused for 8 dp
      // of vertical padding, 24 px at that density.
      int h=Math.round(90*UiUtils.getResources(getCasa()).getDisplayMetrics().density);
      entry.setMinimumHeight(h);
      h=Math.round(8*UiUtils.getResources(getCasa()).getDisplayMetrics().density);
      entry.setPadding(0,h,0,h);

      // Icon
      LinearLayout iconLayout=new LinearLayout(getCasa());
      iconLayout.setOrientation(LinearLayout.VERTICAL);
      iconLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
      iconLayout.setGravity(Gravity.CENTER);

      ImageView iconView=new ImageView(getCasa());
      // The icon column is at least 60 dp wide with 16 dp padding on every side.
      iconView.setMinimumWidth(Math.round(60*UiUtils.getResources(getCasa()).getDisplayMetrics().density));
      h=Math.round(16*UiUtils.getResources(getCasa()).getDisplayMetrics().density);
      iconView.setPadding(h,h,h,h);
      iconLayout.addView(iconView);
      entry.addView(iconLayout);

      LinearLayout textLayout=new LinearLayout(getCasa());
      // Weight 1 lets the text column take the width left between the icon and the check mark.
      textLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1));
      textLayout.setOrientation(LinearLayout.VERTICAL);
      textLayout.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

      TextView textView=new TextView(getCasa());
      textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
      textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
      textView.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.black));
      textView.setCompoundDrawablePadding(Math.round(16*UiUtils.getResources(getCasa()).getDisplayMetrics().density));
      textView.setText(s);
      textLayout.addView(textView);

      textView=new TextView(getCasa());
      textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
      textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
      textView.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.listtext));
            // Holds a drawable resource id, not an index; the default case covers the private type
            // and any other value.
            int typIndex=0;
      switch(typ)
      {
      case NetworkTypeClosed:
        typIndex= R.drawable.icon_admin;
        textView.setText(R.string.network_typeClosedInfo);
        break;
      case NetworkTypeProtected:
        typIndex= R.drawable.icon_protected;
        textView.setText(R.string.network_typeProtectedInfo);
        break;
      case NetworkTypeOpen:
        typIndex= R.drawable.icon_public;
        textView.setText(R.string.network_typeOpenInfo);
        break;
      default:
        typIndex= R.drawable.icon_not_shared;
        textView.setText(R.string.network_typePrivateInfo);
        break;
      }
            // Only when isNotOcchio() is true is the type icon shown and tinted; otherwise a
            // transparent drawable with a minimum width of h, still 16 dp in pixels here, and no
            // padding leaves a narrow blank column.
            if (getCasa().getUi().isNotOcchio())
            {
                Drawable icon = UiUtils.getDrawable(getCasa(), typIndex);
                iconView.setImageDrawable(icon);
                getCasa().getUi().tintView(iconView, false);
            }
            else
            {
                iconView.setImageDrawable(new ColorDrawable(0x00000000));
                iconView.setMinimumWidth(h);
                iconView.setPadding(0, 0, 0, 0);
            }
            textLayout.addView(textView);
      entry.addView(textLayout);
      // The type is stored as the row's tag for the click listener.
      entry.setTag(typ);
      index++;
      entry.setOnClickListener(new TagClickListener(this));
      // The row is already in the list here; the check column and divider are added to it and to
      // the list afterwards.
      typeList.addView(entry);

      // Check
      LinearLayout checkLayout=new LinearLayout(getCasa());
      checkLayout.setOrientation(LinearLayout.VERTICAL);
      checkLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
      checkLayout.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
      iconView=new ImageView(getCasa());
      iconView.setMinimumWidth(Math.round(60*UiUtils.getResources(getCasa()).getDisplayMetrics().density));
      h=Math.round(16*UiUtils.getResources(getCasa()).getDisplayMetrics().density);
      iconView.setPadding(h,h,h,h);
      // The check mark appears only on the type that equals selector.getNetworkType().
      // setSelector must run before setup.
      if (typ==selector.getNetworkType())
      {
        // mutate gives this drawable its own state, so the accent filter does not tint other uses
        // of the same icon.
        Drawable icon= UiUtils.getDrawable(getCasa(),R.drawable.icon_checked).mutate();
        icon.setColorFilter(UiUtils.accentFilter);
        iconView.setImageDrawable(icon);
      }
      checkLayout.addView(iconView);
      entry.addView(checkLayout);

      // A 1 px gray divider follows every row, the last one included.
      View divider=new View(getCasa());
      divider.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(android.R.color.darker_gray));
      divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
      divider.setMinimumHeight(1);
      typeList.addView(divider);
    }
  }

  /**
   * Inflate the page layout
   */
  @Override
  public View createChildView(LayoutInflater  inflater,ViewGroup container,Bundle savedInstanceState)
  {
    CasaLog.info(this+"onCreateView ");

    // Inflated without attaching to the container; the caller places the returned view.
    View v=inflater.inflate(R.layout.network_type_page,container,false);
    return v;
  }

  @Override
  public boolean updateNavigation(boolean forceRefresh)
  {
    // The title and back button are set only when the base class reports that the navigation was
    // updated.
    if (super.updateNavigation(forceRefresh))
    {
      PageActionBar actionBar=getActionBarHelper();
      if (actionBar!=null)
      {
        actionBar.setBackgroundRes(R.string.network_selectNetworkType);

        actionBar.clearAll(false);
        actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back),"back", UiUtils.getDrawable(getCasa(),R.drawable.icon_back),this,true);
      }
      return true;
    }
    return false;
  }

  public void setSelector(NetworkPage la)
  {
    selector=la;
  }

  @Override
  public void onClick(View v)
  {
    // The back button tagged "back" pops this page from its parent popup; other views do nothing
    // here.
    if (v.getTag()=="back")
    {
      UiUtils.popPage(getCasa(),getParentPopup(),this);
    }
  }

  /**
   * The NetworkPage whose current type gets the check mark; it must be set before onSetup runs.
   */
  NetworkPage selector;
}
