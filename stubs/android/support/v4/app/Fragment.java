// Stand-in for the Android support library's Fragment (outside library): the same class as
// android.support.v4.app.i, under its real name.
package android.support.v4.app;

public class Fragment extends i {
}
