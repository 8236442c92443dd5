/*
 * Declares the terms operations: fetching the remote terms list asynchronously, and reading,
 * saving and checking the locally stored list through a TermsDataManager. It also covers deciding
 * whether an agreement map already covers a remote list, and migrating legacy preferences into an
 * agreement map before removing them.
 */
package com.zalvovan.uiview.tos.terms;

import com.zalvovan.Result;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.List;
import java.util.Map;

public interface TermsCommand {

    public abstract Map<String, Boolean> getAgreementMapForMigration(
            List<TermsData> remoteTermsDataList);

    public abstract List<TermsData> getLocalTermsDataList(TermsDataManager manager);

    public abstract boolean hasLocalTermsDataList(TermsDataManager manager);

    public abstract boolean isAlreadyAgreed(List<TermsData> remoteTermsDataList, Map<String, Boolean> agreementMap);

    public abstract boolean isRequiredMigration(TermsDataManager manager);

    public abstract void removeLegacyPreferences(TermsDataManager manager);

    public abstract void requestTermsDataList(
            Function2<? super Result, ? super TermsNetwork.TermsResult<List<TermsData>>, Unit> callback);

    public abstract void saveLocalTermsDataList(TermsDataManager manager, List<TermsData> termsDataList);
}
