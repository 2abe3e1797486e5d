package veldenia.ambi.util;

public class VersionParser {
}
