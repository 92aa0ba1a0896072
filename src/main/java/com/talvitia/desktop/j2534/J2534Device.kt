package com.talvitia.desktop.j2534

/**
 * isCompatible accepts an undetermined bitness "?"; "x86" needs a 32-bit JVM.
 */
data class J2534Device(
    val name: String,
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
        get() = dllBitness == "x64" ||
                dllBitness == "?" || // bitness undetermined
                (dllBitness == "x86" && JvmBitness.dataModel() == "32")
}
