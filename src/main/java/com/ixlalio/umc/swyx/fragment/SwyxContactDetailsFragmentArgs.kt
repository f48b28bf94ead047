/*
 * Carries the twenty values that open a contact-details screen through Android Navigation and
 * converts them to and from a Bundle and a SavedStateHandle. toBundle pairs with fromBundle, and
 * toSavedStateHandle pairs with fromSavedStateHandle. Each pair uses the same twenty string keys,
 * which match the property names, so renaming a key in one method means renaming it in its partner
 * too. Every argument is required: the readers never fall back to a default and throw
 * IllegalArgumentException for an absent key or a rejected null. No other state is kept, so the
 * methods can be called in any order.
 */
package com.ixlalio.umc.swyx.fragment

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * Immutable holder for all twenty arguments, so data-class equals, hashCode and copy cover every
 * field. The JvmName annotations fix the Java getter names: five of the seven Booleans get isX
 * getters, while fromContacts and showRecents get getFromContacts and getShowRecents. All eleven
 * Strings are non-null, but an empty string is accepted anywhere.
 */
data class SwyxContactDetailsFragmentArgs(
    @get:kotlin.jvm.JvmName("getContactType")
    val contactType: Int,
    @get:kotlin.jvm.JvmName("getUserId")
    val userId: String,
    @get:kotlin.jvm.JvmName("getRosterUserIdentity")
    val rosterUserIdentity: String,
    @get:kotlin.jvm.JvmName("getLocalContactId")
    val localContactId: Long,
    @get:kotlin.jvm.JvmName("getDisplayName")
    val displayName: String,
    @get:kotlin.jvm.JvmName("getAvatar")
    val avatar: String,
    @get:kotlin.jvm.JvmName("getJobTitle")
    val jobTitle: String,
    @get:kotlin.jvm.JvmName("getExtension")
    val extension: String,
    @get:kotlin.jvm.JvmName("getPhoneNumbers")
    val phoneNumbers: String,
    @get:kotlin.jvm.JvmName("getEmployeeNumbers")
    val employeeNumbers: String,
    @get:kotlin.jvm.JvmName("getEmails")
    val emails: String,
    @get:kotlin.jvm.JvmName("isPhonebookContact")
    val isPhonebookContact: Boolean,
    @get:kotlin.jvm.JvmName("isLocalContact")
    val isLocalContact: Boolean,
    @get:kotlin.jvm.JvmName("isRosterUser")
    val isRosterUser: Boolean,
    @get:kotlin.jvm.JvmName("isFavourite")
    val isFavourite: Boolean,
    @get:kotlin.jvm.JvmName("getFromContacts")
    val fromContacts: Boolean,
    @get:kotlin.jvm.JvmName("getShowRecents")
    val showRecents: Boolean,
    @get:kotlin.jvm.JvmName("isUnknown")
    val isUnknown: Boolean,
    @get:kotlin.jvm.JvmName("getChatUserId")
    val chatUserId: String,
    @get:kotlin.jvm.JvmName("getCompanyName")
    val companyName: String
) : NavArgs {
  // Writes every property with the typed put call that fromBundle reads back: one Int
  // (contactType), one Long (localContactId), eleven Strings and seven Booleans. A Bundle that
  // round-trips through fromBundle yields an object equal to this one.
  fun toBundle(): Bundle {
    // A new Bundle is built on each call and handed to the caller. Later changes to it do not
    // reach this object, whose values are immutable primitives and strings.
    val result = Bundle()
    result.putInt("contactType", this.contactType)
    result.putString("userId", this.userId)
    result.putString("rosterUserIdentity", this.rosterUserIdentity)
    // The value is stored as a Long, and fromBundle reads it with getLong. A Bundle from another
    // writer that used putInt here still passes the containsKey check, but getLong then returns
    // its default. For example, putInt("localContactId", 42) comes back as 0 with no exception.
    result.putLong("localContactId", this.localContactId)
    result.putString("displayName", this.displayName)
    result.putString("avatar", this.avatar)
    result.putString("jobTitle", this.jobTitle)
    result.putString("extension", this.extension)
    result.putString("phoneNumbers", this.phoneNumbers)
    result.putString("employeeNumbers", this.employeeNumbers)
    result.putString("emails", this.emails)
    // Booleans follow the same rule as the Long above: getBoolean returns false when the key holds
    // a value of another type, so a wrong type becomes false rather than an error.
    result.putBoolean("isPhonebookContact", this.isPhonebookContact)
    result.putBoolean("isLocalContact", this.isLocalContact)
    result.putBoolean("isRosterUser", this.isRosterUser)
    result.putBoolean("isFavourite", this.isFavourite)
    result.putBoolean("fromContacts", this.fromContacts)
    result.putBoolean("showRecents", this.showRecents)
    result.putBoolean("isUnknown", this.isUnknown)
    result.putString("chatUserId", this.chatUserId)
    // companyName is the last key written, matching the last constructor parameter. The order of
    // puts does not matter to a Bundle, but keeping declaration order makes a missed field easy to
    // spot.
    result.putString("companyName", this.companyName)
    return result
  }

  // Builds a handle holding each property as a boxed value under the same keys as toBundle.
  // fromSavedStateHandle reads these back, so the two key lists must stay identical.
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    // The assignment operator maps to SavedStateHandle.set, which stores the value itself under
    // the key. A later set on the same key in the returned handle replaces it.
    result["contactType"] = this.contactType
    result["userId"] = this.userId
    result["rosterUserIdentity"] = this.rosterUserIdentity
    result["localContactId"] = this.localContactId
    result["displayName"] = this.displayName
    result["avatar"] = this.avatar
    result["jobTitle"] = this.jobTitle
    result["extension"] = this.extension
    result["phoneNumbers"] = this.phoneNumbers
    result["employeeNumbers"] = this.employeeNumbers
    result["emails"] = this.emails
    result["isPhonebookContact"] = this.isPhonebookContact
    result["isLocalContact"] = this.isLocalContact
    result["isRosterUser"] = this.isRosterUser
    result["isFavourite"] = this.isFavourite
    result["fromContacts"] = this.fromContacts
    result["showRecents"] = this.showRecents
    result["isUnknown"] = this.isUnknown
    result["chatUserId"] = this.chatUserId
    // All twenty keys are present once this finishes, which is exactly the set
    // fromSavedStateHandle requires.
    result["companyName"] = this.companyName
    return result
  }

  // Both factory methods are static on the JVM through JvmStatic, so Java callers can reach them
  // as SwyxContactDetailsFragmentArgs.fromBundle(...) without going through Companion.
  companion object {
    /**
     * Reads each key in declaration order and throws on the first that fails, so the message names
     * only that argument. For example, a Bundle missing both userId and emails reports userId,
     * because contactType passes and userId is checked next.
     */
    @JvmStatic
    fun fromBundle(bundle: Bundle): SwyxContactDetailsFragmentArgs {
      // The class loader is set before the first read, because reading a parcelled Bundle unpacks
      // it with this loader.
      bundle.setClassLoader(SwyxContactDetailsFragmentArgs::class.java.getClassLoader())
      val __contactType : Int
      // containsKey separates an absent key from a stored value. getInt alone would return 0 for a
      // missing key and hide the omission.
      if (bundle.containsKey("contactType")) {
        __contactType = bundle.getInt("contactType")
      } else {
        throw IllegalArgumentException("Required argument \"contactType\" is missing and does not have an android:defaultValue")
      }
      val __userId : String?
      if (bundle.containsKey("userId")) {
        __userId = bundle.getString("userId")
        // For example, putString("userId", null) makes containsKey true, getString returns null,
        // and this branch throws the "marked as non-null" message.
        if (__userId == null) {
          throw IllegalArgumentException("Argument \"userId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"userId\" is missing and does not have an android:defaultValue")
      }
      val __rosterUserIdentity : String?
      if (bundle.containsKey("rosterUserIdentity")) {
        __rosterUserIdentity = bundle.getString("rosterUserIdentity")
        if (__rosterUserIdentity == null) {
          throw IllegalArgumentException("Argument \"rosterUserIdentity\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"rosterUserIdentity\" is missing and does not have an android:defaultValue")
      }
      // localContactId is declared as a non-null Long, because Bundle.getLong returns a primitive
      // and only an absent key can fail here.
      val __localContactId : Long
      if (bundle.containsKey("localContactId")) {
        // getLong reads the primitive back. Values outside the Int range, such as 5000000000,
        // survive the round trip because both sides use a Long.
        __localContactId = bundle.getLong("localContactId")
      } else {
        throw IllegalArgumentException("Required argument \"localContactId\" is missing and does not have an android:defaultValue")
      }
      val __displayName : String?
      if (bundle.containsKey("displayName")) {
        __displayName = bundle.getString("displayName")
        if (__displayName == null) {
          throw IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"displayName\" is missing and does not have an android:defaultValue")
      }
      val __avatar : String?
      if (bundle.containsKey("avatar")) {
        __avatar = bundle.getString("avatar")
        if (__avatar == null) {
          throw IllegalArgumentException("Argument \"avatar\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"avatar\" is missing and does not have an android:defaultValue")
      }
      val __jobTitle : String?
      if (bundle.containsKey("jobTitle")) {
        __jobTitle = bundle.getString("jobTitle")
        if (__jobTitle == null) {
          throw IllegalArgumentException("Argument \"jobTitle\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"jobTitle\" is missing and does not have an android:defaultValue")
      }
      val __extension : String?
      if (bundle.containsKey("extension")) {
        __extension = bundle.getString("extension")
        if (__extension == null) {
          throw IllegalArgumentException("Argument \"extension\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"extension\" is missing and does not have an android:defaultValue")
      }
      val __phoneNumbers : String?
      if (bundle.containsKey("phoneNumbers")) {
        __phoneNumbers = bundle.getString("phoneNumbers")
        if (__phoneNumbers == null) {
          throw IllegalArgumentException("Argument \"phoneNumbers\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"phoneNumbers\" is missing and does not have an android:defaultValue")
      }
      val __employeeNumbers : String?
      if (bundle.containsKey("employeeNumbers")) {
        __employeeNumbers = bundle.getString("employeeNumbers")
        if (__employeeNumbers == null) {
          throw IllegalArgumentException("Argument \"employeeNumbers\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"employeeNumbers\" is missing and does not have an android:defaultValue")
      }
      val __emails : String?
      if (bundle.containsKey("emails")) {
        __emails = bundle.getString("emails")
        if (__emails == null) {
          throw IllegalArgumentException("Argument \"emails\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"emails\" is missing and does not have an android:defaultValue")
      }
      // The seven Booleans need only the presence check. getBoolean cannot return null, so unlike
      // the Strings there is no null branch.
      val __isPhonebookContact : Boolean
      if (bundle.containsKey("isPhonebookContact")) {
        __isPhonebookContact = bundle.getBoolean("isPhonebookContact")
      } else {
        throw IllegalArgumentException("Required argument \"isPhonebookContact\" is missing and does not have an android:defaultValue")
      }
      val __isLocalContact : Boolean
      if (bundle.containsKey("isLocalContact")) {
        __isLocalContact = bundle.getBoolean("isLocalContact")
      } else {
        throw IllegalArgumentException("Required argument \"isLocalContact\" is missing and does not have an android:defaultValue")
      }
      val __isRosterUser : Boolean
      if (bundle.containsKey("isRosterUser")) {
        __isRosterUser = bundle.getBoolean("isRosterUser")
      } else {
        throw IllegalArgumentException("Required argument \"isRosterUser\" is missing and does not have an android:defaultValue")
      }
      val __isFavourite : Boolean
      if (bundle.containsKey("isFavourite")) {
        __isFavourite = bundle.getBoolean("isFavourite")
      } else {
        throw IllegalArgumentException("Required argument \"isFavourite\" is missing and does not have an android:defaultValue")
      }
      val __fromContacts : Boolean
      if (bundle.containsKey("fromContacts")) {
        __fromContacts = bundle.getBoolean("fromContacts")
      } else {
        throw IllegalArgumentException("Required argument \"fromContacts\" is missing and does not have an android:defaultValue")
      }
      val __showRecents : Boolean
      if (bundle.containsKey("showRecents")) {
        __showRecents = bundle.getBoolean("showRecents")
      } else {
        throw IllegalArgumentException("Required argument \"showRecents\" is missing and does not have an android:defaultValue")
      }
      val __isUnknown : Boolean
      if (bundle.containsKey("isUnknown")) {
        __isUnknown = bundle.getBoolean("isUnknown")
      } else {
        throw IllegalArgumentException("Required argument \"isUnknown\" is missing and does not have an android:defaultValue")
      }
      // chatUserId and companyName, checked last, follow the same two-step rule as the other
      // Strings: the key must exist and its value must be a non-null String.
      val __chatUserId : String?
      if (bundle.containsKey("chatUserId")) {
        __chatUserId = bundle.getString("chatUserId")
        if (__chatUserId == null) {
          throw IllegalArgumentException("Argument \"chatUserId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"chatUserId\" is missing and does not have an android:defaultValue")
      }
      // A failure here means every earlier argument was valid, because reading stops at the first
      // exception.
      val __companyName : String?
      if (bundle.containsKey("companyName")) {
        __companyName = bundle.getString("companyName")
        if (__companyName == null) {
          throw IllegalArgumentException("Argument \"companyName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"companyName\" is missing and does not have an android:defaultValue")
      }
      // The constructor takes positional arguments in declaration order. Swapping two String
      // locals here would still compile and would silently move values between fields, such as
      // userId and chatUserId.
      return SwyxContactDetailsFragmentArgs(__contactType, __userId, __rosterUserIdentity, __localContactId, __displayName, __avatar, __jobTitle, __extension, __phoneNumbers, __employeeNumbers, __emails, __isPhonebookContact, __isLocalContact, __isRosterUser, __isFavourite, __fromContacts, __showRecents, __isUnknown, __chatUserId, __companyName)
    }

    /**
     * Mirrors fromBundle for a SavedStateHandle. Here every local is nullable, including
     * contactType, localContactId and the Booleans, because a handle can hold null under a present
     * key. A null primitive is rejected with the "does not support null values" message, and a
     * null String with the "marked as non-null" message.
     */
    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): SwyxContactDetailsFragmentArgs {
      val __contactType : Int?
      if (savedStateHandle.contains("contactType")) {
        // The type of the local sets the type argument of the get call. After the null check,
        // smart casting lets the local be passed to the non-null Int constructor parameter.
        __contactType = savedStateHandle["contactType"]
        if (__contactType == null) {
          throw IllegalArgumentException("Argument \"contactType\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"contactType\" is missing and does not have an android:defaultValue")
      }
      val __userId : String?
      if (savedStateHandle.contains("userId")) {
        __userId = savedStateHandle["userId"]
        if (__userId == null) {
          throw IllegalArgumentException("Argument \"userId\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"userId\" is missing and does not have an android:defaultValue")
      }
      val __rosterUserIdentity : String?
      if (savedStateHandle.contains("rosterUserIdentity")) {
        __rosterUserIdentity = savedStateHandle["rosterUserIdentity"]
        if (__rosterUserIdentity == null) {
          throw IllegalArgumentException("Argument \"rosterUserIdentity\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"rosterUserIdentity\" is missing and does not have an android:defaultValue")
      }
      // localContactId is read as a Long here too, matching toSavedStateHandle, which stores the
      // property's Long value.
      val __localContactId : Long?
      if (savedStateHandle.contains("localContactId")) {
        __localContactId = savedStateHandle["localContactId"]
        if (__localContactId == null) {
          throw IllegalArgumentException("Argument \"localContactId\" of type long does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"localContactId\" is missing and does not have an android:defaultValue")
      }
      val __displayName : String?
      if (savedStateHandle.contains("displayName")) {
        __displayName = savedStateHandle["displayName"]
        if (__displayName == null) {
          throw IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"displayName\" is missing and does not have an android:defaultValue")
      }
      val __avatar : String?
      if (savedStateHandle.contains("avatar")) {
        __avatar = savedStateHandle["avatar"]
        if (__avatar == null) {
          throw IllegalArgumentException("Argument \"avatar\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"avatar\" is missing and does not have an android:defaultValue")
      }
      val __jobTitle : String?
      if (savedStateHandle.contains("jobTitle")) {
        __jobTitle = savedStateHandle["jobTitle"]
        if (__jobTitle == null) {
          throw IllegalArgumentException("Argument \"jobTitle\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"jobTitle\" is missing and does not have an android:defaultValue")
      }
      val __extension : String?
      if (savedStateHandle.contains("extension")) {
        __extension = savedStateHandle["extension"]
        if (__extension == null) {
          throw IllegalArgumentException("Argument \"extension\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"extension\" is missing and does not have an android:defaultValue")
      }
      val __phoneNumbers : String?
      if (savedStateHandle.contains("phoneNumbers")) {
        __phoneNumbers = savedStateHandle["phoneNumbers"]
        if (__phoneNumbers == null) {
          throw IllegalArgumentException("Argument \"phoneNumbers\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"phoneNumbers\" is missing and does not have an android:defaultValue")
      }
      val __employeeNumbers : String?
      if (savedStateHandle.contains("employeeNumbers")) {
        __employeeNumbers = savedStateHandle["employeeNumbers"]
        if (__employeeNumbers == null) {
          throw IllegalArgumentException("Argument \"employeeNumbers\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"employeeNumbers\" is missing and does not have an android:defaultValue")
      }
      val __emails : String?
      if (savedStateHandle.contains("emails")) {
        __emails = savedStateHandle["emails"]
        if (__emails == null) {
          throw IllegalArgumentException("Argument \"emails\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"emails\" is missing and does not have an android:defaultValue")
      }
      // Each Boolean needs both checks in the handle. For example, set("isPhonebookContact", null)
      // passes contains and is then rejected by the null check.
      val __isPhonebookContact : Boolean?
      if (savedStateHandle.contains("isPhonebookContact")) {
        __isPhonebookContact = savedStateHandle["isPhonebookContact"]
        if (__isPhonebookContact == null) {
          throw IllegalArgumentException("Argument \"isPhonebookContact\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"isPhonebookContact\" is missing and does not have an android:defaultValue")
      }
      val __isLocalContact : Boolean?
      if (savedStateHandle.contains("isLocalContact")) {
        __isLocalContact = savedStateHandle["isLocalContact"]
        if (__isLocalContact == null) {
          throw IllegalArgumentException("Argument \"isLocalContact\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"isLocalContact\" is missing and does not have an android:defaultValue")
      }
      val __isRosterUser : Boolean?
      if (savedStateHandle.contains("isRosterUser")) {
        __isRosterUser = savedStateHandle["isRosterUser"]
        if (__isRosterUser == null) {
          throw IllegalArgumentException("Argument \"isRosterUser\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"isRosterUser\" is missing and does not have an android:defaultValue")
      }
      val __isFavourite : Boolean?
      if (savedStateHandle.contains("isFavourite")) {
        __isFavourite = savedStateHandle["isFavourite"]
        if (__isFavourite == null) {
          throw IllegalArgumentException("Argument \"isFavourite\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"isFavourite\" is missing and does not have an android:defaultValue")
      }
      val __fromContacts : Boolean?
      if (savedStateHandle.contains("fromContacts")) {
        __fromContacts = savedStateHandle["fromContacts"]
        if (__fromContacts == null) {
          throw IllegalArgumentException("Argument \"fromContacts\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"fromContacts\" is missing and does not have an android:defaultValue")
      }
      val __showRecents : Boolean?
      if (savedStateHandle.contains("showRecents")) {
        __showRecents = savedStateHandle["showRecents"]
        if (__showRecents == null) {
          throw IllegalArgumentException("Argument \"showRecents\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"showRecents\" is missing and does not have an android:defaultValue")
      }
      val __isUnknown : Boolean?
      if (savedStateHandle.contains("isUnknown")) {
        __isUnknown = savedStateHandle["isUnknown"]
        if (__isUnknown == null) {
          throw IllegalArgumentException("Argument \"isUnknown\" of type boolean does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"isUnknown\" is missing and does not have an android:defaultValue")
      }
      // The two trailing Strings are checked the same way as the earlier ones, so the required set
      // of keys matches the one toSavedStateHandle writes.
      val __chatUserId : String?
      if (savedStateHandle.contains("chatUserId")) {
        __chatUserId = savedStateHandle["chatUserId"]
        if (__chatUserId == null) {
          throw IllegalArgumentException("Argument \"chatUserId\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"chatUserId\" is missing and does not have an android:defaultValue")
      }
      // As in fromBundle, companyName is checked last, so its message appears only when all
      // nineteen earlier arguments were present and non-null.
      val __companyName : String?
      if (savedStateHandle.contains("companyName")) {
        __companyName = savedStateHandle["companyName"]
        if (__companyName == null) {
          throw IllegalArgumentException("Argument \"companyName\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"companyName\" is missing and does not have an android:defaultValue")
      }
      // By this point every local is known to be non-null, so the nullable declarations can fill
      // the non-null constructor parameters. The positional order must match the class
      // declaration, just as in fromBundle.
      return SwyxContactDetailsFragmentArgs(__contactType, __userId, __rosterUserIdentity, __localContactId, __displayName, __avatar, __jobTitle, __extension, __phoneNumbers, __employeeNumbers, __emails, __isPhonebookContact, __isLocalContact, __isRosterUser, __isFavourite, __fromContacts, __showRecents, __isUnknown, __chatUserId, __companyName)
    }
  }
}
