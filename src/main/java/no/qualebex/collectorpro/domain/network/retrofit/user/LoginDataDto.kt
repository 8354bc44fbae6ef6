package no.qualebex.collectorpro.domain.network.retrofit.user

/**
 * Flags like IsMapEnabled and EnableProject arrive as Int, while IsEnabledViewAllFunction is
 * Boolean. UserRoles may be null; Buttons may not.
 */
data class LoginDataDto(val Status: Int,
                    val Key: String,
                    val UserId: Int,
                    val CompanyId: Int,
                    val FullName: String,
                    val CompanyName: String,
                    val Language: String,
                    val IsMapEnabled: Int,
                    val CoordinateType: Int,
                    val Buttons: List<ButtonObject>,
                    val EnableMobileLogin: Int,
                    val EnableProject: Int,
                    val IsEnabledViewAllFunction: Boolean,
                    val UserRoles: List<Int>?)
