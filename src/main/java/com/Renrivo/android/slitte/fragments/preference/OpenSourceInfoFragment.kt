/*
 * Shows the app's open-source license list as a Compose screen inside a plain Fragment. The
 * entries come from a raw JSON resource. Each entry is drawn as a bold name over its license text.
 * When that text ends in a parenthesized http(s) URL, the URL becomes a tappable link that opens
 * in a viewer activity. The header, body and link colors and the surface background are picked
 * from one decision tree: in isChaynsApp mode, the open location fragment's color mode comes
 * first, then system dark mode; otherwise the ColorManager singleton's mode decides. The theme
 * wraps the list, and the list passes the colors down to each card.
 */
package com.Renrivo.android.slitte.fragments.preference

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.fragments.preference.data.OpenSourceInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Fragment for Showing open source infos.
 */
class OpenSourceInfoFragment : Fragment() {

    companion object {

        /**
         * Takes no arguments and puts nothing into the fragment, so it is the same as calling the
         * constructor.
         */
        @JvmStatic
        fun newInstance(): OpenSourceInfoFragment {

            return OpenSourceInfoFragment()
        }

    }

    /**
     * Parsed on first access only, and `use` closes the reader even when Gson throws. If parsing
     * throws, the lazy value stays unset and the next access retries. It reads `resources`, so it
     * needs an attached fragment.
     */
    private val openSourceList by lazy {

        resources.openRawResource(R.raw.licenseinfo).reader(Charsets.UTF_8).use { reader ->
            Gson().fromJson<List<OpenSourceInfo>>(reader, object : TypeToken<List<OpenSourceInfo>>() {}.type)
        }
    }

    /**
     * In isChaynsApp mode, a DARK location fragment wins before system dark mode is checked. For
     * example, with no navigation manager the colorMode is null, so system dark mode alone gives
     * White. Outside that mode, anything but ColorManager DARK gives Black.
     */
    val headerColor: Color
        @Composable
        get() = if (SlitteApp.isChaynsApp()) {
            if((SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode  == ColorManager.MODE.DARK)) Color.White
            else if(SlitteApp.isDarkModeOn(requireContext())) Color.White
            else Color.Black
        }
        else if (ColorManager.getINSTANCE().mode !== ColorManager.MODE.DARK) {
            Color.Black
        } else {
            Color.White
        }

    /**
     * Same decision tree as headerColor, but it resolves the dark or light grey color resource
     * through requireContext(), so it needs an attached fragment.
     */
    val bodyColor: Color
        @Composable
        get() = if (SlitteApp.isChaynsApp()) {
            if((SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode  == ColorManager.MODE.DARK)) Color(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.settings_tint_grey_dark
                )
            )
            else if(SlitteApp.isDarkModeOn(requireContext())) Color(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.settings_tint_grey_dark
                )
            )
            else Color(ContextCompat.getColor(requireContext(), R.color.settings_tint_grey_light))
        }
        else if (ColorManager.getINSTANCE().mode !== ColorManager.MODE.DARK) {
            Color(ContextCompat.getColor(requireContext(), R.color.settings_tint_grey_light))
        } else {
            Color(ContextCompat.getColor(requireContext(), R.color.settings_tint_grey_dark))
        }

    /**
     * Dark cases use ColorManager's menuActiveIcon and light cases use the app's default scheme
     * color. Cards read this getter directly rather than taking it as a parameter.
     */
    val linkColor: Color
        @Composable
        get() = if (SlitteApp.isChaynsApp()) {
            if((SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode  == ColorManager.MODE.DARK)) Color(ColorManager.getINSTANCE().menuActiveIcon)
            else if(SlitteApp.isDarkModeOn(requireContext())) Color(ColorManager.getINSTANCE().menuActiveIcon)
            else Color(SlitteApp.defaultColorSchemeColor)
        }
        else if (ColorManager.getINSTANCE().mode !== ColorManager.MODE.DARK) {
            Color(SlitteApp.defaultColorSchemeColor)
        } else {
            Color(ColorManager.getINSTANCE().menuActiveIcon)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val composeView = ComposeView(requireContext())

        composeView.setContent {

            OpenSourceInfoTheme {

                // Any failure while loading or parsing the resource falls back to an empty list,
                // so the screen renders blank instead of crashing.
                OpenSourceInfoList(try {
                    openSourceList
                } catch (ex: Exception) { listOf() } , headerColor, bodyColor)
            }
        }

        return composeView
    }

    /**
     * Text sizes go through Dp.toSp below, so 17 here is a fixed 17dp that ignores the user's font
     * scale.
     */
    @Composable
    fun OpenSourceInfoCard(openSourceInfo: OpenSourceInfo, headerColor: Color = this.headerColor, bodyColor: Color = this.bodyColor) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.padding(horizontal = 21.dp)) {
                Text(text = openSourceInfo.name, fontSize = 17.dp.toSp(), style = TextStyle(fontWeight =
                FontWeight.Bold), color = headerColor)
                LinkText(text = openSourceInfo.licenseInfo, fontSize = 17.dp.toSp(), color = bodyColor, linkColor = linkColor)
            }
        }
    }

    /**
     * spacedBy(16.dp) adds space between items, and each item also starts with its own 8dp spacer
     * above the card.
     */
    @Composable
    fun OpenSourceInfoList(infos: List<OpenSourceInfo>, headerColor: Color = this.headerColor, bodyColor: Color = this.bodyColor) {
        Surface {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                items(infos) { item ->
                    Spacer(modifier = Modifier.height(8.dp))
                    OpenSourceInfoCard(item, headerColor, bodyColor)
                }
            }
        }
    }

    /**
     * Only the Material surface color is overridden. The Surface composables in the list and cards
     * read it as their background. In isChaynsApp mode, either dark signal picks the darker fixed
     * hex color; otherwise ColorManager's tappBackground is used.
     */
    @Composable
    fun OpenSourceInfoTheme(content: @Composable () -> Unit) {
        val background: Color
        if (SlitteApp.isChaynsApp()) {
            background = if(SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode  == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(requireContext())) {
                Color(android.graphics.Color.parseColor("#1E1E1E"))
            }
            else {
                Color(android.graphics.Color.parseColor("#F9F9F9"))
            }
        } else {
            background =
                Color(ColorManager.getINSTANCE().tappBackground)
        }

        MaterialTheme(colors = MaterialTheme.colors.copy(surface = background), content = content)
    }

    @Composable
    fun LinkText(text: String, color: Color = MaterialTheme.typography.body2.color, linkColor: Color = Color.Blue, fontSize: TextUnit = TextUnit.Unspecified) {
        val groupValues = Regex("^(.+[(])(http[s]?://[\\S]+)([)])$").find(text)?.groupValues

        // With no match, the text is drawn plainly and is not clickable. A successful find always
        // yields the whole match plus three groups.
        if (groupValues == null || groupValues.size != 4) {
            Text(text = text, color = color, fontSize = fontSize)
            return
        }

        // The text before and after the URL is styled in the body color, and only the URL is
        // styled in linkColor.
        val annotatedLinkString: AnnotatedString = buildAnnotatedString {

            // text before link
            withStyle(style = SpanStyle(color =  color, fontSize = fontSize)) {
                append(groupValues[1])
            }

            // Url
            pushStringAnnotation(
                tag = "licenseUrl",
                annotation = groupValues[2]
            )
            withStyle(
                style = SpanStyle(
                    color = linkColor,
                    fontSize = fontSize
                )
            ) {
                append(groupValues[2])
            }

            // Closes the annotation so that it covers only the URL range, not the ")" that
            // follows.
            pop()

            // text after link
            withStyle(style = SpanStyle(color =  color, fontSize = fontSize)) {
                append(groupValues[3])
            }
        }

        // A zero-width query at the tap offset returns only annotations covering that character.
        // Taps outside the URL find nothing and do nothing.
        ClickableText(
            text = annotatedLinkString,
            onClick = { offset ->
                // open the license url when the link part was tapped
                annotatedLinkString.getStringAnnotations(tag = "licenseUrl", start = offset, end = offset)
                    .firstOrNull()?.let { annotation ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)))
                    }
            },
            style = LocalTextStyle.current.copy(lineHeight = 23.dp.toSp())
        )
    }

    /**
     * Inside the with block, the inner toSp resolves to Density.toSp, which divides by fontScale.
     * The result keeps the given dp size on screen whatever the font-scale setting.
     */
    @Composable
    fun Dp.toSp() = with(LocalDensity.current) { this@toSp.toSp() }
}
