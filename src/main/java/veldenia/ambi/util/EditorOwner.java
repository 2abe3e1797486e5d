package veldenia.ambi.util;

class EditorOwner {
}
