/*
 * Forwards each value change to the owning page's control options as the fadeout setting.
 */
package veldenia.ambi.pages;

class ToggleHandler implements ValueListener {
  
    final ControlOptionsPage owner;
    
    ToggleHandler(ControlOptionsPage owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void onValueChanged(int i) {
        owner.controlOptions.setFadeout(i);
    }
}
