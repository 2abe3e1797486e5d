/*
 * Node that holds child nodes, can be cleared and reports whether it is expanded.
 */
package veldenia.ambi.pages;

interface TreeNode {
    void addChild(TreeNode treeNode);

    void addChildAt(TreeNode treeNode, float[] fArr);

    void clear();

    boolean isExpanded();
}
