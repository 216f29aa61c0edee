/*
 * Selects which service a local command response belongs to; UNKNOWN marks a file that belongs to
 * neither.
 */
package sw.programme.endecloudserverlauncher.type;

public enum LocalCommandTarget {
    UNKNOWN,
    MAIN_SERVICE,
    FILE_SERVICE
}
