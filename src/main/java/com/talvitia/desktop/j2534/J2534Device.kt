package com.talvitia.desktop.j2534

/**
 * isCompatible accepts an undetermined bitness "?"; "x86" needs a 32-bit JVM.
 */
data class J2534Device(
    val name: String,
    /** The registry's "Vendor" value, empty when absent. */
    val vendor: String,
    val key: String,
    val dllPath: String,
    val view: String,
    val dllBitness: String,
    val protocols: List<String>,
) {

    /**
     * Is the record (bitness of the DLL) suitable for this JVM.
     */
    val isCompatible: Boolean
        get() = (dllBitness == "x64" && jvmBitness() != "32") ||
                dllBitness == "?" || // bitness undetermined
                (dllBitness == "x86" && jvmBitness() == "32")
}
