/*
 * Gender string constants that drafts compare against and write to person records.
 */
package ru.garsario.garsario.feature.tree.family

object KinGender {
    const val MALE = "male"
    const val FEMALE = "female"
    const val UNSPECIFIED = "unspecified"
}
