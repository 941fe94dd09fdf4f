/*
 * Holds this package's C2D message permission name as a constant string.
 */
package pdam.eoffice.sim.eofficebaru;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pdam.eoffice.sim.eofficebaru.permission.C2D_MESSAGE";
    }
}
