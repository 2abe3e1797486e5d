/*
 * Table from each AccessRole ordinal to a case number, RoleDenied 1 through RoleAdmin 4, filled
 * once when the class loads. Each store has its own try, so a constant missing at run time leaves
 * only its own slot at 0.
 */
package veldenia.ambi.model;

// Ordinal mapping used by switch statements over AccessRole.
class AccessRoleSwitchMap {

    static final int[] $SwitchMap$veldenia$ambi$model$AccessRole = new int[AccessRole.values().length];

    static {
        try {
            $SwitchMap$veldenia$ambi$model$AccessRole[AccessRole.RoleDenied.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$AccessRole[AccessRole.RoleUser.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$AccessRole[AccessRole.RoleManager.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$AccessRole[AccessRole.RoleAdmin.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }

}
