/*
 * Test deciding whether a given network is accepted.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Network2;

interface NetworkPredicate {
    boolean accepts(Network2 n);
}
