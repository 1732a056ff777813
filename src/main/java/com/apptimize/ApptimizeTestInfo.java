/*
 * Immutable value describing one enrolled test: the test's name and id, the variant the user was
 * placed in, when the test started and when the user enrolled, and whether the user has
 * participated. The constructor takes every field, and nothing changes them afterwards. The
 * getters hand back the stored references as they are, so the Date objects returned are the ones
 * passed in.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the library knows about one test this user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long enrolledVariantId;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final boolean participated;

    public ApptimizeTestInfo(String testName, Long enrolledVariantId, String enrolledVariantName, Long testId, Date testStartedDate, Date testEnrolledDate, boolean participated) {
        this.testName = testName;
        this.enrolledVariantId = enrolledVariantId;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.participated = participated;
    }

    public String getTestName() {
        return testName;
    }

    public Long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Long getTestId() {
        return testId;
    }

    public Date getTestStartedDate() {
        return testStartedDate;
    }

    public Date getTestEnrolledDate() {
        return testEnrolledDate;
    }

    /**
     * Reports the participated flag given at construction; nothing in this class updates it.
     */
    public boolean userHasParticipated() {
        return participated;
    }
}
