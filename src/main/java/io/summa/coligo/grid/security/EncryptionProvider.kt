/*
 * Declares a provider type that extends Obtain specialised to Encryption<String, String> and adds
 * no members.
 */
package io.summa.coligo.grid.security

import com.galvevik.vera.grid.security.Encryption
import com.galvevik.vera.grid.security.commons.Obtain

interface EncryptionProvider : Obtain<Encryption<String, String>>
