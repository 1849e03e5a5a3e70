package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a TCMURI to and from its string form, e.g. {@code tcm:1-23-64}.
 */
public class TCMURIAdapter extends XmlAdapter<String, TCMURI> {

    @Override
    public TCMURI unmarshal(String uri) throws Exception {
        return new TCMURI(uri);
    }

    @Override
    public String marshal(TCMURI uri) {
        return uri == null ? null : uri.toString();
    }
}
