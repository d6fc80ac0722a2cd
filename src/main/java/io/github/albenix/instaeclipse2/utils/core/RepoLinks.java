package io.github.albenix.instaeclipse2.utils.core;

/** Project-owned links and repository identifier. */
public final class RepoLinks {

    private RepoLinks() {}

    /** GitHub `owner/name` for this repository. */
    public static final String REPO = "exampledev/Eclipse-2";

    /**
     * Base for the page links below, each formed by appending a path.
     */
    public static final String REPO_URL = "https://github.com/" + REPO;

    /** Update manifest on the `main` branch. */
    public static final String VERSION_JSON_URL =
            "https://raw.githubusercontent.com/"+REPO+"/refs/heads/main/version.json";

    /** Latest GitHub release page. */
    public static final String RELEASES_LATEST_URL = REPO_URL + "/releases/latest";

    /** New-issue page that lets the reporter choose a template. */
    public static final String NEW_ISSUE_URL = REPO_URL + "/issues/new/choose";

    public static final String ISSUES_URL = REPO_URL + "/issues";

    public static final String CONTRIBUTORS_URL = REPO_URL + "/graphs/contributors";
}
