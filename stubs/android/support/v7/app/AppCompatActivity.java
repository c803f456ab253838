// Stand-in for the Android support library's AppCompatActivity (outside library): the same class as
// android.support.v7.app.c, under its real name, so helpers taking a c accept these screens too.
package android.support.v7.app;

public class AppCompatActivity extends c {
}
