/*
 * Supplies the authentication screens to a pager. Login, register and reset fragments are built
 * fresh for positions 0 to 2, and the page count comes from the constructor.
 */
package net.zalriza.app.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import net.zalriza.app.fragments.LoginFragment
import net.zalriza.app.fragments.RegisterFragment
import net.zalriza.app.fragments.ResetFragment

class AuthPageAdapter(fm: FragmentManager, private var tabCount: Int) :
    FragmentStatePagerAdapter(fm) {

    /**
     * Any position outside 0..2 falls back to a new LoginFragment, so a tabCount above 3 repeats
     * the login page.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> LoginFragment()
            1 -> RegisterFragment()
            2 -> ResetFragment()
            else -> LoginFragment()
        }
    }

    override fun getCount(): Int = tabCount
}
