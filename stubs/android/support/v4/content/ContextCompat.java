// Stand-in for the Android support library's ContextCompat (outside library): the same class as
// android.support.v4.content.b, under its real name.
package android.support.v4.content;

public class ContextCompat extends b {
}
