// Stand-in for the Nammu library (pl.tajchert.nammu), which no registry serves: only the
// callback interface the app implements.
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
