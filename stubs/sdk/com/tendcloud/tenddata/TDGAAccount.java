// Stand-in for the TalkingData game analytics SDK (not the real SDK): the player account being tracked.
package com.tendcloud.tenddata;

public class TDGAAccount {
    public enum AccountType {
        ANONYMOUS,
        REGISTERED
    }

    private final String accountId;
    private AccountType accountType = AccountType.ANONYMOUS;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        return new TDGAAccount(accountId);
    }

    public void setAccountType(AccountType type) {
        this.accountType = type;
    }

    @Override
    public String toString() {
        return "TDGAAccount{" + accountId + ", " + accountType + "}";
    }
}
