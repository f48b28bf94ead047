/*
 * Defines a closed set of pictogram identifiers, each a singleton object that carries a lowercase
 * hyphenated key string and a space-separated, capitalised description built from the same words
 * as the object name. Code can refer to an entry directly as an object, or turn a key string back
 * into its object through fromKey. fromKey scans the companion list all in order and compares key
 * strings. Because that list is the only table the lookup reads, an object counts for string
 * lookup only if it is named there. Nothing here is mutable: every key, description and list entry
 * is fixed once constructed.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

/**
 * Sealed class representing all available pictogram keys.
 */
sealed class PictogramKey(val key: String, val description: String) {
    /**
     * Each entry follows one pattern: the key is the object name split at capitals, lowercased and
     * joined with hyphens, and the description is the same words separated by spaces, so
     * AddCatalogue gives key "add-catalogue" and description "Add Catalogue". Since the parent is
     * sealed, a when over PictogramKey can be exhaustive without an else branch, and adding an
     * entry makes such a when fail to compile until it handles the new case. As a data object, an
     * entry's toString is its object name, such as AddCatalogue, not its key.
     */
    data object AddCatalogue : PictogramKey("add-catalogue", "Add Catalogue")
    data object AddCustomer : PictogramKey("add-customer", "Add Customer")
    data object AddInvoice : PictogramKey("add-invoice", "Add Invoice")
    data object AddOrder : PictogramKey("add-order", "Add Order")
    data object AddProduct : PictogramKey("add-product", "Add Product")
    data object AddTicket : PictogramKey("add-ticket", "Add Ticket")
    /**
     * The agile card entries spell their numbers out in words in both key and description, so the
     * key for AgileCardOneHundred is "agile-card-one-hundred" and not a digit form. Lookup is an
     * exact string match, so a caller must pass the key exactly as written here, for example
     * "agile-card-half" or "agile-card-question".
     */
    data object AgileCardEigth : PictogramKey("agile-card-eigth", "Agile Card Eigth")
    data object AgileCardFive : PictogramKey("agile-card-five", "Agile Card Five")
    data object AgileCardForty : PictogramKey("agile-card-forty", "Agile Card Forty")
    data object AgileCardHalf : PictogramKey("agile-card-half", "Agile Card Half")
    data object AgileCardOne : PictogramKey("agile-card-one", "Agile Card One")
    data object AgileCardOneHundred : PictogramKey("agile-card-one-hundred", "Agile Card One Hundred")
    data object AgileCardQuestion : PictogramKey("agile-card-question", "Agile Card Question")
    data object AgileCardThirteen : PictogramKey("agile-card-thirteen", "Agile Card Thirteen")
    data object AgileCardThree : PictogramKey("agile-card-three", "Agile Card Three")
    data object AgileCardTwenty : PictogramKey("agile-card-twenty", "Agile Card Twenty")
    data object AgileCardTwo : PictogramKey("agile-card-two", "Agile Card Two")
    data object AgileCardZero : PictogramKey("agile-card-zero", "Agile Card Zero")
    data object AgileCheck : PictogramKey("agile-check", "Agile Check")
    data object AgileDown : PictogramKey("agile-down", "Agile Down")
    data object AgileNoCheck : PictogramKey("agile-no-check", "Agile No Check")
    data object AgilePair : PictogramKey("agile-pair", "Agile Pair")
    data object AgileQuestion : PictogramKey("agile-question", "Agile Question")
    data object AgileQuestions : PictogramKey("agile-questions", "Agile Questions")
    /**
     * The shirt sizes keep a single letter, which appears lowercased in the key ("agile-shirt-l")
     * and uppercase in the description ("Agile Shirt L"). fromKey compares case-sensitively, so
     * "agile-shirt-L" returns null.
     */
    data object AgileShirtL : PictogramKey("agile-shirt-l", "Agile Shirt L")
    data object AgileShirtM : PictogramKey("agile-shirt-m", "Agile Shirt M")
    data object AgileShirtS : PictogramKey("agile-shirt-s", "Agile Shirt S")
    data object AgileUp : PictogramKey("agile-up", "Agile Up")
    data object AgileWreckingball : PictogramKey("agile-wreckingball", "Agile Wreckingball")
    /**
     * BackgroundConnecting is the only entry whose key starts with "background-", and its key,
     * "background-connecting", has the same two-word shape as the other groups.
     */
    data object BackgroundConnecting : PictogramKey("background-connecting", "Background Connecting")
    /**
     * The emoji entries share the "emoji-" prefix. Multi-word moods become longer keys, so
     * EmojiMonkeyHearNoEvil maps to "emoji-monkey-hear-no-evil", with every capital in the name
     * producing one hyphen-separated word.
     */
    data object EmojiAngelic : PictogramKey("emoji-angelic", "Emoji Angelic")
    data object EmojiAngry : PictogramKey("emoji-angry", "Emoji Angry")
    data object EmojiBlowingKiss : PictogramKey("emoji-blowing-kiss", "Emoji Blowing Kiss")
    data object EmojiCalm : PictogramKey("emoji-calm", "Emoji Calm")
    data object EmojiCoolSunglasses : PictogramKey("emoji-cool-sunglasses", "Emoji Cool Sunglasses")
    data object EmojiDevilishSmirk : PictogramKey("emoji-devilish-smirk", "Emoji Devilish Smirk")
    data object EmojiDisgusted : PictogramKey("emoji-disgusted", "Emoji Disgusted")
    data object EmojiDizzy : PictogramKey("emoji-dizzy", "Emoji Dizzy")
    data object EmojiHappy : PictogramKey("emoji-happy", "Emoji Happy")
    data object EmojiLaughing : PictogramKey("emoji-laughing", "Emoji Laughing")
    data object EmojiLoveStruck : PictogramKey("emoji-love-struck", "Emoji Love Struck")
    data object EmojiMindBlown : PictogramKey("emoji-mind-blown", "Emoji Mind Blown")
    data object EmojiMonkeyHappy : PictogramKey("emoji-monkey-happy", "Emoji Monkey Happy")
    data object EmojiMonkeyHearNoEvil : PictogramKey("emoji-monkey-hear-no-evil", "Emoji Monkey Hear No Evil")
    data object EmojiMonkeySeeNoEvil : PictogramKey("emoji-monkey-see-no-evil", "Emoji Monkey See No Evil")
    data object EmojiMonkeySpeakNoEvil : PictogramKey("emoji-monkey-speak-no-evil", "Emoji Monkey Speak No Evil")
    data object EmojiNervous : PictogramKey("emoji-nervous", "Emoji Nervous")
    data object EmojiNeutral : PictogramKey("emoji-neutral", "Emoji Neutral")
    data object EmojiSad : PictogramKey("emoji-sad", "Emoji Sad")
    data object EmojiShocked : PictogramKey("emoji-shocked", "Emoji Shocked")
    data object EmojiSparkleSmile : PictogramKey("emoji-sparkle-smile", "Emoji Sparkle Smile")
    data object EmojiStarryEyed : PictogramKey("emoji-starry-eyed", "Emoji Starry Eyed")
    data object EmojiSweatSmile : PictogramKey("emoji-sweat-smile", "Emoji Sweat Smile")
    data object EmojiUneasy : PictogramKey("emoji-uneasy", "Emoji Uneasy")
    data object EmojiWideEyed : PictogramKey("emoji-wide-eyed", "Emoji Wide Eyed")
    data object EmojiWinkingCheeky : PictogramKey("emoji-winking-cheeky", "Emoji Winking Cheeky")
    /**
     * Two families of empty-state keys sit side by side: "empty-filtered-…" and
     * "empty-non-filtered-…". Some suffixes exist in both, such as chats, contacts and recents,
     * and each of those is a separate object with its own key, so "empty-filtered-chats" and
     * "empty-non-filtered-chats" resolve to different entries.
     */
    data object EmptyFilteredAvailableUsers : PictogramKey("empty-filtered-available-users", "Empty Filtered Available Users")
    data object EmptyFilteredChats : PictogramKey("empty-filtered-chats", "Empty Filtered Chats")
    data object EmptyFilteredContacts : PictogramKey("empty-filtered-contacts", "Empty Filtered Contacts")
    data object EmptyFilteredFavourites : PictogramKey("empty-filtered-favourites", "Empty Filtered Favourites")
    data object EmptyFilteredRecents : PictogramKey("empty-filtered-recents", "Empty Filtered Recents")
    data object EmptyFilteredResults : PictogramKey("empty-filtered-results", "Empty Filtered Results")
    data object EmptyNonFilteredBasket : PictogramKey("empty-non-filtered-basket", "Empty Non Filtered Basket")
    data object EmptyNonFilteredCalls : PictogramKey("empty-non-filtered-calls", "Empty Non Filtered Calls")
    data object EmptyNonFilteredCatalogue : PictogramKey("empty-non-filtered-catalogue", "Empty Non Filtered Catalogue")
    data object EmptyNonFilteredChats : PictogramKey("empty-non-filtered-chats", "Empty Non Filtered Chats")
    data object EmptyNonFilteredContacts : PictogramKey("empty-non-filtered-contacts", "Empty Non Filtered Contacts")
    data object EmptyNonFilteredConversation : PictogramKey("empty-non-filtered-conversation", "Empty Non Filtered Conversation")
    data object EmptyNonFilteredCustomers : PictogramKey("empty-non-filtered-customers", "Empty Non Filtered Customers")
    data object EmptyNonFilteredInvoices : PictogramKey("empty-non-filtered-invoices", "Empty Non Filtered Invoices")
    data object EmptyNonFilteredNetworks : PictogramKey("empty-non-filtered-networks", "Empty Non Filtered Networks")
    data object EmptyNonFilteredOrders : PictogramKey("empty-non-filtered-orders", "Empty Non Filtered Orders")
    data object EmptyNonFilteredPin : PictogramKey("empty-non-filtered-pin", "Empty Non Filtered Pin")
    data object EmptyNonFilteredProducts : PictogramKey("empty-non-filtered-products", "Empty Non Filtered Products")
    data object EmptyNonFilteredQueues : PictogramKey("empty-non-filtered-queues", "Empty Non Filtered Queues")
    data object EmptyNonFilteredRecents : PictogramKey("empty-non-filtered-recents", "Empty Non Filtered Recents")
    data object EmptyNonFilteredTickets : PictogramKey("empty-non-filtered-tickets", "Empty Non Filtered Tickets")
    /**
     * EmptyUpdated uses the plain "empty-" prefix and is the only empty-state key here that has
     * neither the filtered nor the non-filtered segment.
     */
    data object EmptyUpdated : PictogramKey("empty-updated", "Empty Updated")
    /**
     * Sized variants are independent entries rather than modifiers: ErrorServerError,
     * ErrorServerErrorLarge and ErrorServerErrorSmall each have their own key, and ErrorForbidden
     * has a separate ErrorForbiddenSmall. There is no fallback from a sized key to its base, so a
     * size suffix not listed here, such as "error-server-error-medium", makes fromKey return null.
     */
    data object ErrorConnection : PictogramKey("error-connection", "Error Connection")
    data object ErrorForbidden : PictogramKey("error-forbidden", "Error Forbidden")
    data object ErrorForbiddenSmall : PictogramKey("error-forbidden-small", "Error Forbidden Small")
    data object ErrorLogin : PictogramKey("error-login", "Error Login")
    data object ErrorMaintenance : PictogramKey("error-maintenance", "Error Maintenance")
    data object ErrorNotFound : PictogramKey("error-not-found", "Error Not Found")
    data object ErrorServerError : PictogramKey("error-server-error", "Error Server Error")
    data object ErrorServerErrorLarge : PictogramKey("error-server-error-large", "Error Server Error Large")
    data object ErrorServerErrorSmall : PictogramKey("error-server-error-small", "Error Server Error Small")
    data object ErrorUnauthorized : PictogramKey("error-unauthorized", "Error Unauthorized")
    /**
     * File entries keep compound words as single key segments, so FileDragndrop becomes
     * "file-dragndrop", while FileNonExisting splits into "file-non-existing" because its name has
     * a capital at each word.
     */
    data object FileDamaged : PictogramKey("file-damaged", "File Damaged")
    data object FileDragndrop : PictogramKey("file-dragndrop", "File Dragndrop")
    data object FileNonExisting : PictogramKey("file-non-existing", "File Non Existing")
    data object FileProcessing : PictogramKey("file-processing", "File Processing")
    data object FileUpload : PictogramKey("file-upload", "File Upload")
    /**
     * The guidance entries map one-to-one onto keys under the "guidance-" prefix, such as
     * "guidance-key-results" for GuidanceKeyResults.
     */
    data object GuidanceCause : PictogramKey("guidance-cause", "Guidance Cause")
    data object GuidanceDesignPrinciples : PictogramKey("guidance-design-principles", "Guidance Design Principles")
    data object GuidanceInitiatives : PictogramKey("guidance-initiatives", "Guidance Initiatives")
    data object GuidanceKeyResults : PictogramKey("guidance-key-results", "Guidance Key Results")
    data object GuidanceMission : PictogramKey("guidance-mission", "Guidance Mission")
    data object GuidanceObjective : PictogramKey("guidance-objective", "Guidance Objective")
    data object GuidancePurpose : PictogramKey("guidance-purpose", "Guidance Purpose")
    data object GuidanceValues : PictogramKey("guidance-values", "Guidance Values")
    data object GuidanceVision : PictogramKey("guidance-vision", "Guidance Vision")
    /**
     * The holacracy entries are a separate namespace from the agile ones. HolacracyCheck
     * ("holacracy-check") and AgileCheck ("agile-check") share a suffix but are distinct objects
     * with distinct keys, and likewise HolacracyQuestion and AgileQuestion.
     */
    data object HolacracyCheck : PictogramKey("holacracy-check", "Holacracy Check")
    data object HolacracyClarifyingQuestion : PictogramKey("holacracy-clarifying-question", "Holacracy Clarifying Question")
    data object HolacracyFacilitator : PictogramKey("holacracy-facilitator", "Holacracy Facilitator")
    data object HolacracyNewItemToAgenda : PictogramKey("holacracy-new-item-to-agenda", "Holacracy New Item To Agenda")
    data object HolacracyNoCheck : PictogramKey("holacracy-no-check", "Holacracy No Check")
    data object HolacracyNoDiscussion : PictogramKey("holacracy-no-discussion", "Holacracy No Discussion")
    data object HolacracyNoObjection : PictogramKey("holacracy-no-objection", "Holacracy No Objection")
    data object HolacracyNoReaction : PictogramKey("holacracy-no-reaction", "Holacracy No Reaction")
    data object HolacracyObjection : PictogramKey("holacracy-objection", "Holacracy Objection")
    data object HolacracyQuestion : PictogramKey("holacracy-question", "Holacracy Question")
    data object HolacracyRelatedTension : PictogramKey("holacracy-related-tension", "Holacracy Related Tension")
    data object HolacracyReplink : PictogramKey("holacracy-replink", "Holacracy Replink")
    data object HolacracySecretary : PictogramKey("holacracy-secretary", "Holacracy Secretary")
    data object HolacracyTension : PictogramKey("holacracy-tension", "Holacracy Tension")
    data object HolacracyTimeOut : PictogramKey("holacracy-time-out", "Holacracy Time Out")
    /**
     * The nickel tour entries use a three-word prefix, so their keys begin "nickel-tour-", as in
     * "nickel-tour-device".
     */
    data object NickelTourAll : PictogramKey("nickel-tour-all", "Nickel Tour All")
    data object NickelTourColleagues : PictogramKey("nickel-tour-colleagues", "Nickel Tour Colleagues")
    data object NickelTourCommunicate : PictogramKey("nickel-tour-communicate", "Nickel Tour Communicate")
    data object NickelTourDevice : PictogramKey("nickel-tour-device", "Nickel Tour Device")
    /**
     * The avatar entries include state variants as their own keys: OtherAvatarDummy,
     * OtherAvatarDummyHover and OtherAvatarDummyMuted resolve from "other-avatar-dummy",
     * "other-avatar-dummy-hover" and "other-avatar-dummy-muted" respectively.
     */
    data object OtherAvatarBot : PictogramKey("other-avatar-bot", "Other Avatar Bot")
    data object OtherAvatarDummy : PictogramKey("other-avatar-dummy", "Other Avatar Dummy")
    data object OtherAvatarDummyHover : PictogramKey("other-avatar-dummy-hover", "Other Avatar Dummy Hover")
    data object OtherAvatarDummyMuted : PictogramKey("other-avatar-dummy-muted", "Other Avatar Dummy Muted")
    data object OtherAvatarExtension : PictogramKey("other-avatar-extension", "Other Avatar Extension")
    data object OtherAvatarGroup : PictogramKey("other-avatar-group", "Other Avatar Group")
    data object OtherAvatarQueue : PictogramKey("other-avatar-queue", "Other Avatar Queue")
    data object OtherCookies : PictogramKey("other-cookies", "Other Cookies")
    /**
     * The "Ds" segment stays as written in both forms: "ds" in the key ("other-ds-about") and "Ds"
     * in the description ("Other Ds About").
     */
    data object OtherDsAbout : PictogramKey("other-ds-about", "Other Ds About")
    data object OtherDsAsset : PictogramKey("other-ds-asset", "Other Ds Asset")
    data object OtherDsChangelog : PictogramKey("other-ds-changelog", "Other Ds Changelog")
    data object OtherDsComponents : PictogramKey("other-ds-components", "Other Ds Components")
    data object OtherDsFaq : PictogramKey("other-ds-faq", "Other Ds Faq")
    data object OtherDsGetStarted : PictogramKey("other-ds-get-started", "Other Ds Get Started")
    data object OtherDsGraphic : PictogramKey("other-ds-graphic", "Other Ds Graphic")
    data object OtherDsGuidelines : PictogramKey("other-ds-guidelines", "Other Ds Guidelines")
    data object OtherDsIcon : PictogramKey("other-ds-icon", "Other Ds Icon")
    data object OtherDsKnownIssues : PictogramKey("other-ds-known-issues", "Other Ds Known Issues")
    data object OtherDsPatterns : PictogramKey("other-ds-patterns", "Other Ds Patterns")
    data object OtherDsPictogram : PictogramKey("other-ds-pictogram", "Other Ds Pictogram")
    data object OtherDsTokens : PictogramKey("other-ds-tokens", "Other Ds Tokens")
    data object OtherDsVisionMission : PictogramKey("other-ds-vision-mission", "Other Ds Vision Mission")
    /**
     * Message outcomes form a pair, "other-message-failed" and "other-message-success", each
     * resolving to its own object.
     */
    data object OtherMessageFailed : PictogramKey("other-message-failed", "Other Message Failed")
    data object OtherMessageSuccess : PictogramKey("other-message-success", "Other Message Success")
    data object OtherPainting : PictogramKey("other-painting", "Other Painting")
    data object OtherPhone : PictogramKey("other-phone", "Other Phone")
    data object OtherRecord : PictogramKey("other-record", "Other Record")
    data object OtherScreenshare : PictogramKey("other-screenshare", "Other Screenshare")
    data object OtherSettings : PictogramKey("other-settings", "Other Settings")
    data object OtherWaitingRoom : PictogramKey("other-waiting-room", "Other Waiting Room")
    data object OtherWelcomeBack : PictogramKey("other-welcome-back", "Other Welcome Back")
    /**
     * The reaction entries share the "reaction-" prefix, and opposite pairs such as
     * ReactionThumbUp and ReactionThumbDown are separate keys rather than one key with a
     * direction.
     */
    data object ReactionBreak : PictogramKey("reaction-break", "Reaction Break")
    data object ReactionBye : PictogramKey("reaction-bye", "Reaction Bye")
    data object ReactionClapping : PictogramKey("reaction-clapping", "Reaction Clapping")
    data object ReactionCoffee : PictogramKey("reaction-coffee", "Reaction Coffee")
    data object ReactionHandUp : PictogramKey("reaction-hand-up", "Reaction Hand Up")
    data object ReactionLunch : PictogramKey("reaction-lunch", "Reaction Lunch")
    data object ReactionThumbDown : PictogramKey("reaction-thumb-down", "Reaction Thumb Down")
    data object ReactionThumbUp : PictogramKey("reaction-thumb-up", "Reaction Thumb Up")
    /**
     * The SIM card state is split into two keys, "sim-card-connected" and "sim-card-disconnected".
     * The name SimCard yields two segments because each capital starts a new word.
     */
    data object SimCardConnected : PictogramKey("sim-card-connected", "Sim Card Connected")
    data object SimCardDisconnected : PictogramKey("sim-card-disconnected", "Sim Card Disconnected")

    /**
     * Holds the lookup data and the reverse mapping from key string to object. Its members belong
     * to the class itself, so callers use PictogramKey.all and PictogramKey.fromKey without an
     * instance.
     */
    companion object {
        // This list is the table fromKey searches, and it also gives the order in which callers
        // that iterate see the entries. The order is mostly alphabetical by name, but OtherDsFaq
        // comes before OtherDsAbout. Every entry's key differs from every other's because the keys
        // are derived from distinct object names, so fromKey's first-match rule never has to
        // choose between two entries. An object declared above but not listed here still exists
        // and works in a when, but fromKey cannot find it.
        val all: List<PictogramKey> = listOf(
            AddCatalogue, AddCustomer, AddInvoice, AddOrder, AddProduct, AddTicket,
            AgileCardEigth, AgileCardFive, AgileCardForty, AgileCardHalf, AgileCardOne,
            AgileCardOneHundred, AgileCardQuestion, AgileCardThirteen, AgileCardThree,
            AgileCardTwenty, AgileCardTwo, AgileCardZero, AgileCheck, AgileDown,
            AgileNoCheck, AgilePair, AgileQuestion, AgileQuestions, AgileShirtL,
            AgileShirtM, AgileShirtS, AgileUp, AgileWreckingball, BackgroundConnecting,
            EmojiAngelic, EmojiAngry, EmojiBlowingKiss, EmojiCalm, EmojiCoolSunglasses,
            EmojiDevilishSmirk, EmojiDisgusted, EmojiDizzy, EmojiHappy, EmojiLaughing,
            EmojiLoveStruck, EmojiMindBlown, EmojiMonkeyHappy, EmojiMonkeyHearNoEvil,
            EmojiMonkeySeeNoEvil, EmojiMonkeySpeakNoEvil, EmojiNervous, EmojiNeutral,
            EmojiSad, EmojiShocked, EmojiSparkleSmile, EmojiStarryEyed, EmojiSweatSmile,
            EmojiUneasy, EmojiWideEyed, EmojiWinkingCheeky, EmptyFilteredAvailableUsers,
            EmptyFilteredChats, EmptyFilteredContacts, EmptyFilteredFavourites,
            EmptyFilteredRecents, EmptyFilteredResults, EmptyNonFilteredBasket,
            EmptyNonFilteredCalls, EmptyNonFilteredCatalogue, EmptyNonFilteredChats,
            EmptyNonFilteredContacts, EmptyNonFilteredConversation, EmptyNonFilteredCustomers,
            EmptyNonFilteredInvoices, EmptyNonFilteredNetworks, EmptyNonFilteredOrders,
            EmptyNonFilteredPin, EmptyNonFilteredProducts, EmptyNonFilteredQueues,
            EmptyNonFilteredRecents, EmptyNonFilteredTickets, EmptyUpdated, ErrorConnection,
            ErrorForbidden, ErrorForbiddenSmall, ErrorLogin, ErrorMaintenance, ErrorNotFound,
            ErrorServerError, ErrorServerErrorLarge, ErrorServerErrorSmall, ErrorUnauthorized,
            FileDamaged, FileDragndrop, FileNonExisting, FileProcessing, FileUpload,
            GuidanceCause, GuidanceDesignPrinciples, GuidanceInitiatives, GuidanceKeyResults,
            GuidanceMission, GuidanceObjective, GuidancePurpose, GuidanceValues,
            GuidanceVision, HolacracyCheck, HolacracyClarifyingQuestion, HolacracyFacilitator,
            HolacracyNewItemToAgenda, HolacracyNoCheck, HolacracyNoDiscussion,
            HolacracyNoObjection, HolacracyNoReaction, HolacracyObjection, HolacracyQuestion,
            HolacracyRelatedTension, HolacracyReplink, HolacracySecretary, HolacracyTension,
            HolacracyTimeOut, NickelTourAll, NickelTourColleagues, NickelTourCommunicate,
            NickelTourDevice, OtherAvatarBot, OtherAvatarDummy, OtherAvatarDummyHover,
            OtherAvatarDummyMuted, OtherAvatarExtension, OtherAvatarGroup, OtherAvatarQueue,
            OtherCookies, OtherDsFaq, OtherDsAbout, OtherDsAsset, OtherDsChangelog,
            OtherDsComponents, OtherDsGetStarted, OtherDsGraphic, OtherDsGuidelines, OtherDsIcon,
            OtherDsKnownIssues, OtherDsPatterns, OtherDsPictogram, OtherDsTokens,
            OtherDsVisionMission, OtherMessageFailed, OtherMessageSuccess, OtherPainting,
            OtherPhone, OtherRecord, OtherScreenshare, OtherSettings, OtherWaitingRoom,
            OtherWelcomeBack, ReactionBreak, ReactionBye, ReactionClapping, ReactionCoffee,
            ReactionHandUp, ReactionLunch, ReactionThumbDown, ReactionThumbUp,
            SimCardConnected, SimCardDisconnected
        )

        // Walks all from the start and returns the first entry whose key equals the argument
        // exactly, so at worst it makes one comparison per listed entry. Matching is
        // case-sensitive and only on key, never on description. fromKey("reaction-coffee") returns
        // ReactionCoffee, while fromKey("Reaction Coffee"), fromKey("REACTION-COFFEE") and
        // fromKey("") return null. Callers must handle the null result for unknown input.
        fun fromKey(key: String): PictogramKey? = all.find { it.key == key }
    }
}
