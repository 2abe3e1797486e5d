package veldenia.ambi.util;

public class UiUtils {
    public static class DialogHandle {
    }
}
