/*
 * Declares an empty activity that inherits all behavior from AppCompatActivity.
 */
package max.launcher

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
