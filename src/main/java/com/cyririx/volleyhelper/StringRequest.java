/*
 * Abstract BaseRequest subtype with no members of its own, used as the type the string-response
 * listeners work with.
 */
package com.cyririx.volleyhelper;

import com.cyririx.volleyhelper.base.BaseRequest;

public abstract class StringRequest<T> extends BaseRequest<T> {

    public StringRequest() {
        super();
    }

}
