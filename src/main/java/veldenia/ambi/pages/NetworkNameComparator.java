package veldenia.ambi.pages;

import veldenia.ambi.model.Cell;

import java.util.Comparator;

/**
 * Orders the pairing page's groups by name, ignoring case.
 */
class NetworkNameComparator implements Comparator<Cell> {
    final PairingPage page;

    NetworkNameComparator(PairingPage page) {
        this.page = page;
    }

    @Override
    public int compare(Cell cell, Cell cell2) {
        return cell.name().compareToIgnoreCase(cell2.name());
    }
}
