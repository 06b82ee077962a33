// Stand-in for Branch's deep-link SDK error (io.branch.referral.BranchError), which no registry here serves.
package io.branch.referral;

/**
 * Why a Branch session could not open; the stand-in's sessions always open, so none is made.
 */
public class BranchError {
}
