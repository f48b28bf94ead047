/*
 * Holds a closed set of icon identifiers, each a singleton case that pairs a `key` string with a
 * `label` string and carries no other state. Code that needs an icon passes one of these cases and
 * reads `key` to identify the icon and `label` for readable text. Nothing here turns a key into an
 * image, and the code only holds constants. Because the parent is sealed and every case is nested
 * in it, a `when` over TokenIconKey with no `else` branch is exhaustive and stops compiling once a
 * case is added, which points to each place that must handle the new icon. No two keys shown here
 * are equal, but some labels repeat, so only `key` picks out one case from a string.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

/**
 * Every case is a singleton. `==` is true only for the same case: by identity for plain objects
 * and by the generated equals for data objects.
 */
sealed class TokenIconKey {

    /**
     * Keys come in several shapes. Some are flat hyphenated names such as "bar-star". Some are
     * slash-separated, such as "people/people-add". The Spotify ones use "vendor/spotify/" with
     * underscores. Code that parses, splits or builds keys therefore cannot assume one form. Keep
     * each new key distinct from every other case, or a map keyed by this string would keep only
     * one of the two.
     */
    abstract val key: String
    /**
     * Labels are not unique. ActionResetProblem and GenericResetProblem both read "Reset Problem",
     * and ActionUnreadMessages and GenericUnreadMessages both read "Unread Messages", so a label
     * cannot be mapped back to a single case.
     */
    abstract val label: String

    // Profile / generic
    object ProfileDefault : TokenIconKey() {
        /**
         * The overrides infer String from their literals, which satisfies the abstract String
         * properties above; a literal of another type would not compile.
         */
        override val key = "profile-default"
        override val label = "Default Profile"
    }
    object ProfileGroup : TokenIconKey() {
        override val key = "profile-group"
        override val label = "Group"
    }
    /**
     * This case uses the key "profile-household", while the HouseholdProfile cases near the end
     * use "hh-account-" keys, so the two groups never share a key.
     */
    object ProfileHousehold : TokenIconKey() {
        override val key = "profile-household"
        override val label = "Household"
    }
    /**
     * This case is a plain object, while the ones after it are data objects. The difference shows
     * only in toString. A data object prints its bare name, e.g. "MediaApple", while a plain
     * object prints its class name plus a hash, so logs or string templates built from a case look
     * different by kind. `key` and `label` behave the same for both kinds.
     */
    object GenericMysteryBox  : TokenIconKey() { override val key = "generic-mystery-box";  override val label = "Mystery Box" }
    data object MediaApple         : TokenIconKey() { override val key = "media-apple";          override val label = "Media Apple" }
    /**
     * This is a separate case from GenericTarget further down, with its own key
     * "generic-target-alt". Variants are distinct objects, not a flag on a base case.
     */
    data object GenericTargetAlt   : TokenIconKey() { override val key = "generic-target-alt";   override val label = "Target Alt" }
    data object GenericSport       : TokenIconKey() { override val key = "generic-sport";        override val label = "Sport" }
    /**
     * GenericUserUserAlt and GenericUserUserGroup below extend this key with a suffix. Matching
     * keys by prefix "generic-user-user" would catch all three.
     */
    data object GenericUserUser    : TokenIconKey() { override val key = "generic-user-user";    override val label = "User User" }
    data object GenericSecurity    : TokenIconKey() { override val key = "generic-security";     override val label = "Security" }


    data object GenericQr          : TokenIconKey() { override val key = "generic-qr";           override val label = "Qr" }


    /**
     * These continue the profile-* cases begun above. Where a case sits in the class has no effect
     * on its key or label.
     */
    object ProfileFolder      : TokenIconKey() { override val key = "profile-folder";       override val label = "Folder" }
    object ProfileAdults      : TokenIconKey() { override val key = "profile-adults";       override val label = "Adults" }
    object ProfileHelper      : TokenIconKey() { override val key = "profile-helper";       override val label = "Helper" }
    object ProfileKids        : TokenIconKey() { override val key = "profile-kids";         override val label = "Kids" }

    // ─── Security ────────────────────────────────────────────────────────────────
    object SecurityShield       : TokenIconKey() { override val key = "security-shield";         override val label = "Security Shield" }
    /**
     * The security cases use the "security-" prefix, while GenericSecurity above uses
     * "generic-security". They are separate cases with separate keys.
     */
    object SecurityCircleCheck  : TokenIconKey() { override val key = "security-circle-check";   override val label = "Security Circle Check" }

    // ─── Bar ─────────────────────────────────────────────────────────────────────
    object BarArrowDown   : TokenIconKey() { override val key = "bar-arrow-down";   override val label = "Arrow Down" }
    object BarArrowUp     : TokenIconKey() { override val key = "bar-arrow-up";     override val label = "Arrow Up" }
    object BarBullet      : TokenIconKey() { override val key = "bar-bullet";       override val label = "Bullet" }
    object BarClock       : TokenIconKey() { override val key = "bar-clock";        override val label = "Clock" }
    object BarStar        : TokenIconKey() { override val key = "bar-star";         override val label = "Star" }
    /**
     * The filled form is its own case rather than a setting on BarStar, so switching between
     * outline and filled means choosing the other object. The same pairing shows in
     * Heart/HeartFilled, GenericSparkle/GenericSparkleFilled and the filled and outlined Lock
     * cases.
     */
    object BarStarFilled  : TokenIconKey() { override val key = "bar-star-filled";  override val label = "Star Filled" }

    // ─── Bettor ──────────────────────────────────────────────────────────────────
    object BettorPoker    : TokenIconKey() { override val key = "bettor/bettor-poker";    override val label = "Bettor Poker" }
    /**
     * Bettor keys repeat their group as a leading "bettor/" segment. The full key is
     * "bettor/bettor-infinity", not "bettor-infinity", so a new Bettor case needs the same prefix
     * to sit with these.
     */
    object BettorInfinity : TokenIconKey() { override val key = "bettor/bettor-infinity"; override val label = "Bettor Infinity" }
    object BettorRobByte  : TokenIconKey() { override val key = "bettor/bettor-rob-byte"; override val label = "Bettor Rob Byte" }
    object BettorHome     : TokenIconKey() { override val key = "bettor/bettor-home";      override val label = "Bettor Home" }
    object BettorHidden   : TokenIconKey() { override val key = "bettor/bettor-hidden";    override val label = "Bettor Hidden" }
    object BettorShow     : TokenIconKey() { override val key = "bettor/bettor-show";      override val label = "Bettor Show" }
    /**
     * This key, "bettor/bettor-people-p2p", is distinct from PeopleP2P's "people/people-p2p"
     * further down, even though the names overlap.
     */
    object BettorPeopleP2p  : TokenIconKey() { override val key = "bettor/bettor-people-p2p";      override val label = "Bettor People P2P" }
    object BettorPeopleMulti  : TokenIconKey() { override val key = "bettor/bettor-people-multi";      override val label = "Bettor People Multi" }
    object BettorShare   : TokenIconKey() { override val key = "bettor/bettor-share";      override val label = "Bettor Share" }
    object BettorArrowRight   : TokenIconKey() { override val key = "bettor/bettor-arrow-right";      override val label = "Bettor Arrow Right" }

    // ─── Brand: Amazon / Google / Microsoft ───────────────────────────────────────
    object BrandAmazon    : TokenIconKey() { override val key = "brand/amazon";    override val label = "Amazon" }
    /**
     * Brand keys put only the lowercase brand after "brand/". Unlike the Bettor, People and
     * KidsHome keys, the part after the slash does not repeat the group name.
     */
    object BrandGoogle    : TokenIconKey() { override val key = "brand/google";    override val label = "Google" }
    object BrandMicrosoft : TokenIconKey() { override val key = "brand/microsoft"; override val label = "Microsoft" }

    // ─── Action ──────────────────────────────────────────────────────────────────
    object ActionAddDevice      : TokenIconKey() { override val key = "action-add-device";       override val label = "Add Device" }
    object ActionAddHouse       : TokenIconKey() { override val key = "action-add-house";        override val label = "Add House" }
    object ActionAppProfiles    : TokenIconKey() { override val key = "action-app-profiles";     override val label = "App Profiles" }
    /**
     * The key ends in "-i" while neither the case name nor the label does. Keys cannot be rebuilt
     * from case names or labels, so read the `key` property.
     */
    object ActionEventRatings   : TokenIconKey() { override val key = "action-event-ratings-i";  override val label = "Event Ratings" }
    object ActionFloodCall      : TokenIconKey() { override val key = "action-flood-call";       override val label = "Flood Call" }
    object ActionGoogleHome     : TokenIconKey() { override val key = "action-google-home";      override val label = "Google Home" }
    object ActionLatest         : TokenIconKey() { override val key = "action-latest";           override val label = "Latest" }
    object ActionListening      : TokenIconKey() { override val key = "action-listening";        override val label = "Listening" }
    /**
     * There are sixteen numbered lock cases, 0 through 15. Each key is "action-lock-" plus the
     * number and each label is "Lock " plus the number, so ActionLock12 gives "action-lock-12" and
     * "Lock 12". They are listed in string order (0, 1, 10 to 15, then 2 to 9), not numeric order.
     * Nothing here maps an Int to one of them, so a caller holding a number picks the case itself.
     */
    object ActionLock0          : TokenIconKey() { override val key = "action-lock-0";           override val label = "Lock 0" }
    object ActionLock1          : TokenIconKey() { override val key = "action-lock-1";           override val label = "Lock 1" }
    object ActionLock10         : TokenIconKey() { override val key = "action-lock-10";          override val label = "Lock 10" }
    object ActionLock11         : TokenIconKey() { override val key = "action-lock-11";          override val label = "Lock 11" }
    object ActionLock12         : TokenIconKey() { override val key = "action-lock-12";          override val label = "Lock 12" }
    object ActionLock13         : TokenIconKey() { override val key = "action-lock-13";          override val label = "Lock 13" }
    object ActionLock14         : TokenIconKey() { override val key = "action-lock-14";          override val label = "Lock 14" }
    object ActionLock15         : TokenIconKey() { override val key = "action-lock-15";          override val label = "Lock 15" }
    object ActionLock2          : TokenIconKey() { override val key = "action-lock-2";           override val label = "Lock 2" }
    object ActionLock3          : TokenIconKey() { override val key = "action-lock-3";           override val label = "Lock 3" }
    object ActionLock4          : TokenIconKey() { override val key = "action-lock-4";           override val label = "Lock 4" }
    object ActionLock5          : TokenIconKey() { override val key = "action-lock-5";           override val label = "Lock 5" }
    object ActionLock6          : TokenIconKey() { override val key = "action-lock-6";           override val label = "Lock 6" }
    object ActionLock7          : TokenIconKey() { override val key = "action-lock-7";           override val label = "Lock 7" }
    object ActionLock8          : TokenIconKey() { override val key = "action-lock-8";           override val label = "Lock 8" }
    /**
     * This is the last numbered lock in the listing. Adding another number means adding a new
     * object, since no case takes the number as a parameter.
     */
    object ActionLock9          : TokenIconKey() { override val key = "action-lock-9";           override val label = "Lock 9" }
    object ActionNfc            : TokenIconKey() { override val key = "action-nfc";              override val label = "NFC" }
    /**
     * Its label matches GenericResetProblem's, but the keys "action-reset-problem" and
     * "generic-reset-problem" differ.
     */
    object ActionResetProblem   : TokenIconKey() { override val key = "action-reset-problem";    override val label = "Reset Problem" }
    object ActionShare          : TokenIconKey() { override val key = "action-share";            override val label = "Share" }
    object ActionStop           : TokenIconKey() { override val key = "action-stop";             override val label = "Stop" }
    object ActionStopwatch      : TokenIconKey() { override val key = "action-stopwatch";        override val label = "Stopwatch" }
    object ActionToken          : TokenIconKey() { override val key = "action-token";            override val label = "Token" }
    /**
     * Its label matches GenericUnreadMessages near the end, while the keys stay apart as
     * "action-unread-messages" and "generic-unread-messages".
     */
    object ActionUnreadMessages : TokenIconKey() { override val key = "action-unread-messages";  override val label = "Unread Messages" }

    // ─── Generic: People ─────────────────────────────────────────────────────────
    data object GenericUserSupervisor  : TokenIconKey() { override val key = "generic-user-supervisor";   override val label = "User Supervisor" }
    /**
     * This key begins with GenericUserUser's key "generic-user-user", so prefix matching cannot
     * separate the two. Compare whole keys.
     */
    data object GenericUserUserAlt     : TokenIconKey() { override val key = "generic-user-user-alt";     override val label = "User User Alt" }
    data object GenericUserUserGroup   : TokenIconKey() { override val key = "generic-user-user-group";   override val label = "User User Group" }
    data object GenericUserId          : TokenIconKey() { override val key = "generic-user-id";           override val label = "User Id" }
    data object GenericUserProfile     : TokenIconKey() { override val key = "generic-user-profile";      override val label = "User Profile" }

    // ─── Generic ─────────────────────────────────────────────────────────────────
    object GenericFavorite     : TokenIconKey() { override val key = "generic-favorite";      override val label = "Favorite" }
    object GenericMuteOff      : TokenIconKey() { override val key = "generic-mute-off";      override val label = "Mute Off" }
    /**
     * Mute on and off are two cases, so a toggle must choose between them. No key here is derived
     * from a Boolean.
     */
    object GenericMuteOn       : TokenIconKey() { override val key = "generic-mute-on";       override val label = "Mute On" }
    /**
     * The label is uppercase "POI" while the key stays lowercase; every key in this class is
     * lowercase, whatever the label's case.
     */
    object GenericPoi          : TokenIconKey() { override val key = "generic-poi";           override val label = "POI" }
    data object GenericProduct      : TokenIconKey() { override val key = "generic-product";       override val label = "Product" }
    data object GenericRandom       : TokenIconKey() { override val key = "generic-random";        override val label = "Random" }

    data object GenericRecent       : TokenIconKey() { override val key = "generic-recent";        override val label = "Recent" }

    data object GenericReach        : TokenIconKey() { override val key = "generic-reach";         override val label = "Reach" }

    /**
     * Its label repeats ActionResetProblem's "Reset Problem". Only the key tells them apart.
     */
    data object GenericResetProblem : TokenIconKey() { override val key = "generic-reset-problem"; override val label = "Reset Problem" }
    data object GenericRoom         : TokenIconKey() { override val key = "generic-room";          override val label = "Room" }


    data object GenericSimCard      : TokenIconKey() { override val key = "generic-sim-card";      override val label = "Sim Card" }
    data object GenericSparkle      : TokenIconKey() { override val key = "generic-sparkle";       override val label = "Sparkle" }
    data object GenericSparkleFilled : TokenIconKey() { override val key = "generic-sparkle-filled"; override val label = "Sparkle Filled" }
    data object GenericSymbol       : TokenIconKey() { override val key = "generic-symbol";        override val label = "Symbol" }
    /**
     * This pairs with GenericTargetAlt declared near the top. The Alt key only adds the "-alt"
     * suffix to this one.
     */
    data object GenericTarget       : TokenIconKey() { override val key = "generic-target";        override val label = "Target" }

    data object GenericTime         : TokenIconKey() { override val key = "generic-time";          override val label = "Time" }
    /**
     * GenericTransportAlt near the end extends this key with "-alt". The two are separate cases
     * declared far apart.
     */
    data object GenericTransport    : TokenIconKey() { override val key = "generic-transport";     override val label = "Transport" }

    // ─── Generic: Games / Play ───────────────────────────────────────────────────
    object GenericGamesMusic  : TokenIconKey() { override val key = "generic-games-music";  override val label = "Games Music" }
    /**
     * The games cases continue with GenericGamesGame at the end of the class, which shares the
     * "generic-games-" prefix but labels itself only "Game" instead of "Games …".
     */
    object GenericGamesPuzzle : TokenIconKey() { override val key = "generic-games-puzzle"; override val label = "Games Puzzle" }
    object GenericGamesVideo  : TokenIconKey() { override val key = "generic-games-video";  override val label = "Games Video" }
    object GenericGamesWorld  : TokenIconKey() { override val key = "generic-games-world";  override val label = "Games World" }

    // ─── Google Assistant ────────────────────────────────────────────────────────
    object GoogleAssistantAction   : TokenIconKey() { override val key = "google-assistant-action";    override val label = "Google Assistant Action" }
    object GoogleAssistantActiveOn : TokenIconKey() { override val key = "google-assistant-active-on"; override val label = "Google Assistant Active On" }
    /**
     * The three Google Assistant keys share the "google-assistant-" prefix, and each state is its
     * own case.
     */
    object GoogleAssistantOff      : TokenIconKey() { override val key = "google-assistant-off";       override val label = "Google Assistant Off" }

    // ─── KidsHome ────────────────────────────────────────────────────────────────
    object KidsHomeAcademy         : TokenIconKey() { override val key = "kids-home/kidshome-academy";          override val label = "KidsHome Academy" }
    /**
     * The group segment "kids-home" has a hyphen, but the name after the slash starts "kidshome-"
     * without one. A hand-built key must match both halves exactly to equal these.
     */
    object KidsHomeAdventure       : TokenIconKey() { override val key = "kids-home/kidshome-adventure";        override val label = "KidsHome Adventure" }
    object KidsHomeEducation       : TokenIconKey() { override val key = "kids-home/kidshome-education";        override val label = "KidsHome Education" }
    object KidsHomeEducationNotser : TokenIconKey() { override val key = "kids-home/kidshome-education-notser"; override val label = "KidsHome Education Notser" }
    object KidsHomeGame            : TokenIconKey() { override val key = "kids-home/kidshome-game";             override val label = "KidsHome Game" }
    object KidsHomeMetaverse       : TokenIconKey() { override val key = "kids-home/kidshome-metaverse";        override val label = "KidsHome Metaverse" }
    object KidsHomeNoGame          : TokenIconKey() { override val key = "kids-home/kidshome-no-game";          override val label = "KidsHome No Game" }
    object KidsHomeSports          : TokenIconKey() { override val key = "kids-home/kidshome-sports";           override val label = "KidsHome Sports" }
    object KidsHomeSportsWorla     : TokenIconKey() { override val key = "kids-home/kidshome-sports-worla";     override val label = "KidsHome Sports Worla" }
    /**
     * The labels in this group keep the "KidsHome" prefix, unlike the Play labels, which drop
     * their group name.
     */
    object KidsHomeWorld           : TokenIconKey() { override val key = "kids-home/kidshome-world";            override val label = "KidsHome World" }

    // ─── Lock ────────────────────────────────────────────────────────────────────
    object LockLockedFilled   : TokenIconKey() { override val key = "lock-locked-filled";   override val label = "Locked Filled" }
    /**
     * These are distinct from the bare Lock case, key "lock", and from the numbered "action-lock-"
     * cases. Matching keys by prefix "lock" would catch all four of these as well as Lock itself.
     */
    object LockLockedOutlined : TokenIconKey() { override val key = "lock-locked-outlined"; override val label = "Locked Outlined" }
    object LockOpenFilled     : TokenIconKey() { override val key = "lock-open-filled";     override val label = "Open Filled" }
    object LockOpenOutlined   : TokenIconKey() { override val key = "lock-open-outlined";   override val label = "Open Outlined" }

    // ─── People ──────────────────────────────────────────────────────────────────
    object PeopleAdd        : TokenIconKey() { override val key = "people/people-add";        override val label = "People Add" }
    /**
     * People keys repeat the group under a "people/" segment, the same shape as the Bettor keys.
     */
    object PeopleAlert      : TokenIconKey() { override val key = "people/people-alert";      override val label = "People Alert" }
    object PeopleAllow      : TokenIconKey() { override val key = "people/people-allow";      override val label = "People Allow" }
    object PeopleCheck      : TokenIconKey() { override val key = "people/people-check";      override val label = "People Check" }
    object PeopleConfidence : TokenIconKey() { override val key = "people/people-confidence"; override val label = "People Confidence" }
    object PeopleCannotFind : TokenIconKey() { override val key = "people/people-cannot-find";      override val label = "People Cannot Find" }
    object PeopleCoffee     : TokenIconKey() { override val key = "people/people-coffe";      override val label = "People Coffee" }
    object PeopleContact    : TokenIconKey() { override val key = "people/people-contact";    override val label = "People Contact" }
    object PeopleHappy      : TokenIconKey() { override val key = "people/people-happy";      override val label = "People Happy" }
    object PeopleMickey     : TokenIconKey() { override val key = "people/people-mickey";     override val label = "People Mickey" }
    object PeopleMode       : TokenIconKey() { override val key = "people/people-mode";       override val label = "People Mode" }
    object PeopleMulti      : TokenIconKey() { override val key = "people/people-multi";      override val label = "People Multi" }
    /**
     * This is unrelated to BettorPeopleP2p, whose key lives under "bettor/". The label here is
     * "People P2P".
     */
    object PeopleP2P        : TokenIconKey() { override val key = "people/people-p2p";        override val label = "People P2P" }
    object PeopleRemove     : TokenIconKey() { override val key = "people/people-remove";     override val label = "People Remove" }
    object PeopleSingle     : TokenIconKey() { override val key = "people/people-single";     override val label = "People Single" }
    object PeopleTransfer   : TokenIconKey() { override val key = "people/people-transfer";   override val label = "People Transfer" }
    object PeopleUpdate     : TokenIconKey() { override val key = "people/people-update";     override val label = "People Update" }

    // ─── Play ────────────────────────────────────────────────────────────────────
    object PlayArrow2cn           : TokenIconKey() { override val key = "play-arrow-2cn";            override val label = "Play Arrow 2CN" }
    /**
     * Play labels drop the group word, e.g. "Audio Queue" rather than "Play Audio Queue". The key
     * still carries the "play-" prefix.
     */
    object PlayAudioQueue         : TokenIconKey() { override val key = "play-audio-queue";          override val label = "Audio Queue" }
    object PlayClosedCaption      : TokenIconKey() { override val key = "play-closed-caption";       override val label = "Closed Caption" }
    object PlayClosedCaptionOn    : TokenIconKey() { override val key = "play-closed-caption-on";    override val label = "Closed Caption On" }
    object PlayFastBackward       : TokenIconKey() { override val key = "play-fast-backward";        override val label = "Fast Backward" }
    /**
     * The 15-second variants are separate cases from PlayFastBackward and PlayFastForward. Their
     * keys only add the "-15s" suffix.
     */
    object PlayFastBackward15s    : TokenIconKey() { override val key = "play-fast-backward-15s";    override val label = "Fast Backward 15s" }
    /**
     * The key is all lowercase even though the case name ends in capitals. Converting a case name
     * to a key by changing letter case alone would not reproduce these strings.
     */
    object PlayFastFAST           : TokenIconKey() { override val key = "play-fast-fast";            override val label = "Fast Fast" }
    object PlayFastForward        : TokenIconKey() { override val key = "play-fast-forward";         override val label = "Fast Forward" }
    object PlayFastForward15s     : TokenIconKey() { override val key = "play-fast-forward-15s";     override val label = "Fast Forward 15s" }
    object PlayPause              : TokenIconKey() { override val key = "play-pause";                override val label = "Pause" }
    object PlayPlayArrow          : TokenIconKey() { override val key = "play-play-arrow";           override val label = "Play Arrow" }

    // ─── Samsung Music ───────────────────────────────────────────────────────────
    object SamsungMusic          : TokenIconKey() { override val key = "samsung-music-service";      override val label = "Samsung Music Service" }
    /**
     * The key "samsung-music-is-subscribed" does not start with SamsungMusic's full key
     * "samsung-music-service". The two share only "samsung-music-".
     */
    object SamsungMusicSubscribed : TokenIconKey() { override val key = "samsung-music-is-subscribed"; override val label = "Samsung Music Is Subscribed" }

    // ─── Samsung SmartThings ─────────────────────────────────────────────────────
    object SmartThingsScouter  : TokenIconKey() { override val key = "samsung-smartthings/samsung-smartthings-scouter"; override val label = "SmartThings Scouter" }
    /**
     * The three SmartThings keys have three shapes: one under a "samsung-smartthings/" segment,
     * this one as "smart-things-excluded", and the next as "samsung-smartthings-off". No single
     * prefix selects all of them.
     */
    object SmartThingsExcluded : TokenIconKey() { override val key = "smart-things-excluded";  override val label = "Smart Things Excluded" }
    object SmartThingsOff      : TokenIconKey() { override val key = "samsung-smartthings-off"; override val label = "SmartThings Off" }

    /**
     * The Spotify keys nest two segments, "vendor/spotify/", and use underscores instead of
     * hyphens in the last part.
     */
    object SpotifyUser : TokenIconKey(){
        override val key = "vendor/spotify/spotify_user"; override val label = "Spotify User"
    }
    object SpotifyFavorite : TokenIconKey() {
        override val key = "vendor/spotify/spotify_favorite"; override val label = "Spotify Favorite"
    }
    object SpotifyMiniPlayerPause : TokenIconKey() {
        /**
         * The key abbreviates the case name's "MiniPlayer" as "mp", and the label drops it,
         * reading only "Spotify Pause". Key, label and name each differ in form.
         */
        override val key = "vendor/spotify/spotify_mp_pause"; override val label = "Spotify Pause"
    }
    object SpotifyMiniPlayerPlay : TokenIconKey() {
        override val key = "vendor/spotify/spotify_mp_play"; override val label = "Spotify Play"
    }
    object SpotifyMiniPlayerQueue : TokenIconKey() {
        override val key = "vendor/spotify/spotify_mp_queue"; override val label = "Spotify Queue"
    }
    object SpotifyMySelectionM : TokenIconKey() {
        /**
         * The key ends "_m" just as the case name ends in "M"; the label keeps that "M" as
         * written.
         */
        override val key = "vendor/spotify/spotify_my_selection_m"; override val label = "Spotify My Selection M"
    }
    object SpotifySearch : TokenIconKey() {
        override val key = "vendor/spotify/spotify_search"; override val label = "Spotify Search"
    }
    object SpotifySkipBackward : TokenIconKey() {
        override val key = "vendor/spotify/spotify_skip_backward"; override val label = "Spotify Skip Backward"
    }
    object SpotifySkipForward : TokenIconKey() {
        override val key = "vendor/spotify/spotify_skip_forward"; override val label = "Spotify Skip Forward"
    }
    object SpotifyMusicNoteFilled : TokenIconKey() {
        /**
         * Unlike the other Spotify keys, the last segment has no "spotify_" prefix: the key is
         * "vendor/spotify/music_note_filled".
         */
        override val key = "vendor/spotify/music_note_filled"; override val label = "Spotify Music Note Filled"
    }
    // ─── HH ──────────────────────────────────────────────────────────────────────
    object HouseholdProfileMustPay        : TokenIconKey() { override val key = "hh-account-mustpay";       override val label = "HH account mustpay" }

    /**
     * The household cases use "hh-account-" keys and labels starting "HH account" in lowercase
     * words. Their case names say "HouseholdProfile", so names, keys and labels use three
     * different wordings.
     */
    object HouseholdProfileDeleted        : TokenIconKey() { override val key = "hh-account-deleted";       override val label = "HH account deleted" }
    object HouseholdProfileValidating     : TokenIconKey() { override val key = "hh-account-validating";    override val label = "HH account validating" }
    object HouseholdProfileRestrained     : TokenIconKey() { override val key = "hh-account-restrained";    override val label = "HH account restrained" }
    /**
     * These generic cases sit after the household group. Placement in the class does not follow
     * key prefixes, so search by key rather than by section. The `Name: Parent()` spacing means
     * the same as `Name : Parent()`.
     */
    data object GenericTransportAlt:     TokenIconKey() { override val key = "generic-transport-alt";  override val label = "Transport Alt" }
    /**
     * Its label repeats ActionUnreadMessages' "Unread Messages". Only the key separates the two.
     */
    data object GenericUnreadMessages:   TokenIconKey() { override val key = "generic-unread-messages"; override val label = "Unread Messages" }
    data object GenericUserAddUser:      TokenIconKey() { override val key = "generic-user-add-user";  override val label = "User Add User" }


    /**
     * Heart and HeartFilled have bare keys with no group prefix. HeartFilled's key "heart-filled"
     * begins with "heart", so prefix matching on "heart" returns both.
     */
    data object Heart : TokenIconKey() { override val key = "heart"; override val label = "Heart" }
    data object HeartFilled : TokenIconKey() { override val key = "heart-filled"; override val label = "Heart Filled" }
    data object GenericWorld:  TokenIconKey() { override val key = "generic-world"; override val label = "World" }
    /**
     * The bare key "lock" is separate from the "lock-" cases and the numbered "action-lock-"
     * cases; an exact comparison on `key` is what keeps them apart.
     */
    data object Lock:  TokenIconKey() { override val key = "lock"; override val label = "Lock" }
    /**
     * This key shares the "generic-games-" prefix with the games group above, but its label is
     * just "Game" rather than following the "Games …" pattern.
     */
    data object GenericGamesGame:  TokenIconKey() { override val key = "generic-games-game"; override val label = "Game" }


}
