/*
 * Packs a ButtonAction and an element index into one integer code and back. Codes from 64 up mean
 * the unit-element action with index code minus 64, and lower codes are ordinals. For example, 67
 * decodes to ButtonActionControlUnitElementFirmware with index 3, and toCode gives 67 again.
 */
package veldenia.ambi.model;

public class ButtonActionCode {
    private ButtonAction action;
    private int index;

    ButtonActionCode(ButtonAction action) {
        this.action = action;
    }

    public static ButtonActionCode fromCode(int code) {
        if (code >= 64) {
            ButtonActionCode ac = new ButtonActionCode(ButtonAction.ButtonActionControlUnitElementFirmware);
            ac.setIndex(code - 64);
            return ac;
        } else {
            return new ButtonActionCode(ButtonAction.fromIndex(code));
        }
    }

    public ButtonAction getAction() {
        return action;
    }

    /**
     * Changing the action clears the index, so setIndex must come after setAction when both are
     * set.
     */
    public void setAction(ButtonAction action) {
        this.action = action;
        this.index = 0;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isUnitElement() {
        return action == ButtonAction.ButtonActionControlUnitElementFirmware;
    }

    /**
     * Any other action reads as index 0, so a leftover index never reaches toCode.
     */
    public int getIndex() {
        return action == ButtonAction.ButtonActionControlUnitElementFirmware ? index : 0;
    }

    public int toCode() {
        if(action == ButtonAction.ButtonActionControlUnitElementFirmware) {
            return 64 + getIndex();
        }
        return action.ordinal();
    }
}
