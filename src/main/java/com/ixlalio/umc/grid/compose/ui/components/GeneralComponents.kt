package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.galvevik.vera.R
import com.galvevik.vera.core.rest.RestTarget
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.ui.theme.helper.themeLogoPainter
import com.ixlalio.umc.grid.compose.ui.theme.repository.PictogramsRepository
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * The brand's pictogram for the current light or dark mode, drawn from its SVG. Nothing is drawn
 * when the loaded pictograms have no entry for the key.
 */
@Composable
fun Pictogram(pictogramKey: PictogramKey, modifier: Modifier = Modifier) {
    // react to pictogram overrides
    PictogramsRepository.version.value
    val svg = PictogramsRepository.getSvg(pictogramKey.key, AppTheme.isDark)
    if (svg == null) {
        Box(modifier)
        return
    }
    val context = LocalContext.current
    val imageLoader = remember(context) {
        ImageLoader.Builder(context).components { add(SvgDecoder.Factory()) }.build()
    }
    val request = remember(svg) {
        ImageRequest.Builder(context).data(svg.toByteArray(Charsets.UTF_8)).build()
    }
    AsyncImage(
        model = request,
        contentDescription = pictogramKey.description,
        imageLoader = imageLoader,
        modifier = modifier,
    )
}

/**
 * Round avatar loaded from the avatar URL, with the dummy-avatar pictogram while it loads or when
 * there is none. With showPresence, a dot of presenceColor sits at its bottom end.
 */
@Composable
fun AvatarWithPresence(
    avatar: String,
    size: Dp = 40.dp,
    presenceSize: Dp = 12.dp,
    showPresence: Boolean = true,
    presenceColor: Color = Color.Transparent,
) {
    Box(modifier = Modifier.size(size)) {
        SubcomposeAsyncImage(
            model = avatar.ifEmpty { null },
            contentDescription = null,
            modifier = Modifier.fillMaxSize().clip(CircleShape),
            loading = { Pictogram(PictogramKey.OtherAvatarDummy, Modifier.fillMaxSize()) },
            error = { Pictogram(PictogramKey.OtherAvatarDummy, Modifier.fillMaxSize()) },
        )
        if (showPresence) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(presenceSize)
                    .clip(CircleShape)
                    .background(presenceColor)
                    .border(1.dp, AppTheme.colors.surface.base.value.toColor(), CircleShape)
            )
        }
    }
}

/**
 * Centred date between two lines, separating the messages of one day from the next.
 */
@Composable
fun DateSeparator(date: String) {
    val lineColor = AppTheme.colors.neutral.color200.value.toColor()
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Divider(modifier = Modifier.weight(1f), color = lineColor)
        Text(
            text = date,
            modifier = Modifier.padding(horizontal = 8.dp),
            color = AppTheme.colors.neutral.color600.value.toColor(),
            style = MaterialTheme.typography.caption,
        )
        Divider(modifier = Modifier.weight(1f), color = lineColor)
    }
}

/**
 * Date header of a list section.
 */
@Composable
fun DateListItem(date: String) {
    Text(
        text = date,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        color = AppTheme.colors.neutral.color600.value.toColor(),
        style = MaterialTheme.typography.body2,
    )
}

/**
 * Full-width list row on the surface colour with a divider below.
 */
@Composable
fun MainListItemWrapper(content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(AppTheme.colors.surface.base.value.toColor())) {
        content()
        Divider(color = AppTheme.colors.neutral.color200.value.toColor())
    }
}

/**
 * Settings row: the title and an arrow; a tap runs nextAction.
 */
@Composable
fun SettingsContent(title: String, nextAction: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = nextAction).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            style = MaterialTheme.typography.body1,
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = AppTheme.colors.neutral.color600.value.toColor(),
        )
    }
}

/**
 * Notice that signing in accepts the terms and conditions, whose link (in color) opens them.
 */
@Composable
fun TermsAndConditions(color: Color) {
    val text = buildAnnotatedString {
        append(stringResource(R.string.terms_and_conditions_prefix))
        withLink(LinkAnnotation.Url(RestTarget.TERMS_CONDITIONS_URL, TextLinkStyles(SpanStyle(color = color)))) {
            append(stringResource(R.string.terms_and_conditions))
        }
    }
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 8.dp),
        color = AppTheme.colors.neutral.color600.value.toColor(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.body2,
    )
}

/**
 * The brand logo (tap calls onLogoClick) and, with showCompanyName, the application name below.
 */
@Composable
fun LogoAndCompanyName(showCompanyName: Boolean, onLogoClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Image(
            painter = themeLogoPainter(R.mipmap.ic_launcher),
            contentDescription = null,
            modifier = Modifier.size(96.dp).noRippleClickable(onLogoClick),
        )
        if (showCompanyName) {
            Text(
                text = stringResource(R.string.application_name),
                modifier = Modifier.padding(top = 8.dp),
                color = AppTheme.colors.neutral.color900.value.toColor(),
                style = MaterialTheme.typography.h6,
            )
        }
    }
}

/**
 * While visible, a banner of color across the top (behind the status bar too) shows text in
 * textColor, after an info icon of iconSize when that is above zero; a tap on it calls onDismiss.
 * content gets the modifier that places it below the banner.
 */
@Composable
fun FullTopColoredInfoBannerBox(
    visible: Boolean,
    text: String?,
    color: Color,
    textColor: Color,
    onDismiss: () -> Unit,
    iconSize: Dp,
    iconPaddingEnd: Dp,
    content: @Composable (Modifier) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        if (visible && text != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color)
                    .statusBarsPadding()
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (iconSize > 0.dp) {
                    Icon(
                        painter = painterResource(R.drawable.ic_info),
                        contentDescription = null,
                        modifier = Modifier.padding(end = iconPaddingEnd).size(iconSize),
                        tint = textColor,
                    )
                }
                Text(text = text, color = textColor, style = MaterialTheme.typography.body2)
            }
        }
        content(Modifier.weight(1f))
    }
}
