/*
 * Phonebook join parameters; only forwards the API version to the common base.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.base.CommonJoinParams;

public class PhonebookJoinParams extends CommonJoinParams {

    public PhonebookJoinParams(String apiVersion) {
        super(apiVersion);
    }
}
