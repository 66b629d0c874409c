package com.eltavo.player.admin

/**
 * Pure decision logic kept free of Android types so it is unit-testable.
 * The collaborators live in the wiring; these throw-free functions are the
 * seams their return values flow through.
 */
object ManagedLogic {

    /** A package that is an active device-admin on this device, with its
     *  device-owner and profile-owner flags. */
    data class Admin(
        val packageName: String,
        val isDeviceOwner: Boolean = false,
        val isProfileOwner: Boolean = false,
    )

    /**
     * Is a FOREIGN device-owner DPC currently managing this device's install
     * channel?
     *
     * True when we cannot install silently ourselves and some other package
     * is device owner.
     */
    fun foreignDpcOwnsInstalls(
        weCanInstallSilently: Boolean,
        ourPackage: String,
        admins: List<Admin>,
    ): Boolean {
        /**
         * Being able to install silently wins over any admin list, so a foreign device owner is
         * never reported while self-update is possible.
         */
        if (weCanInstallSilently) return false  // we own installs; self-update works
        /**
         * Profile owners and our own package never count; an empty admin list yields false.
         */
        return admins.any { it.packageName != ourPackage && it.isDeviceOwner }
    }

    /**
     * Stand down from self-OTA as one decision: when a foreign DPC owns
     * installs and the server has NOT explicitly allowed managed devices,
     * no self-update is attempted.
     */
    fun standDownFromSelfOta(
        foreignDpcOwnsInstalls: Boolean,
        serverAllowsManaged: Boolean,
    ): Boolean = foreignDpcOwnsInstalls && !serverAllowsManaged
}
