package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galvevik.vera.R
import com.galvevik.vera.grid.timeplans.TimePlansFullPayload
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

@Composable
fun TimePlansList(
    plans: List<TimePlansFullPayload.TimePlan>,
    plansHolidays: List<TimePlansFullPayload.TimePlan>,
    activeTimePlan: TimePlansFullPayload.ActiveTimePlan?,
    onTimePlanClick: (isActive: Boolean, planName: String) -> Unit,
) {
    // Holiday plans are appended after regular ones and sortedBy is stable, so when both lists
    // share a name, distinctBy keeps the regular plan. For example, regular ["B","A"] plus holiday
    // ["A"] gives rows A (regular), B.
    val distinctPlans = plans.plus(plansHolidays).sortedBy { it.name }.distinctBy { it.name }
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Timeplans section title
        if (distinctPlans.isNotEmpty()) {
            Text(
                text = stringResource(R.string.select_numbering_plans),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = dimensionResource(R.dimen.size_medium),
                        top = dimensionResource(R.dimen.size_normal),
                        end = dimensionResource(R.dimen.size_medium),
                        bottom = dimensionResource(R.dimen.size_normal)
                    ),
                color = AppTheme.colors.neutral.color600.value.toColor(),
                style = MaterialTheme.typography.body2
            )

            // Numbering plans content
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                shape = RoundedCornerShape(dimensionResource(R.dimen.size_medium)),
                backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                elevation = 0.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    @Composable
                    fun planItem(index: Int, plan: TimePlansFullPayload.TimePlan) {
                        // Rows with a null name or the literal text "null" are skipped entirely,
                        // including their divider.
                        if (plan.name != null && plan.name != "null") {
                            // With a PERMANENT active plan, the row whose name matches it is
                            // marked. Otherwise only the plan named "0" is marked, whatever
                            // activeTimePlan holds.
                            val isPermanent = activeTimePlan?.type == TimePlansFullPayload.TimePlanType.PERMANENT.value
                            val isActive = (isPermanent && activeTimePlan?.name == plan.name)
                                || (!isPermanent && "0".equals(plan.name, ignoreCase = true))
                            // Empty when there is no active plan, so the secondary label in
                            // TimePlanRow has nothing to show.
                            val scheduledTimePlanName = activeTimePlan?.description ?: ""

                            // Keyed on isActive and plan so the click reports the current state
                            // rather than the state captured at the first composition.
                            val onClick = remember(onTimePlanClick, isActive, plan) {
                                { onTimePlanClick(isActive, plan.name) }
                            }
                            TimePlanRow(
                                plan = plan,
                                isActive = isActive,
                                scheduledTimePlaneName = scheduledTimePlanName,
                                modifier = Modifier.clickable(onClick = onClick)
                            )

                            // Dividers go only between rows, not after the last entry of
                            // distinctPlans.
                            if (index < distinctPlans.lastIndex) {
                                Divider(
                                    modifier = Modifier.padding(horizontal = dimensionResource(R.dimen.size_medium)),
                                    color = AppTheme.colors.neutral.color200.value.toColor()
                                )
                            }
                        }
                    }

                    for ((index, plan) in distinctPlans.withIndex()) {
                        planItem(index, plan)
                    }
                }
            }
        }
    }
}

@Composable
private fun TimePlanRow(
    plan: TimePlansFullPayload.TimePlan,
    isActive: Boolean,
    scheduledTimePlaneName: String,
    modifier: Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(dimensionResource(R.dimen.size_medium)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkmark and its spacer exist only on the active row, so inactive rows start their
        // text at the padding edge.
        if (isActive) {
            Icon(
                painter = painterResource(id = R.drawable.ic_icon_action_checkmark),
                contentDescription = null,
                tint = AppTheme.colors.brand.color600.value.toColor()
            )
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.size_normal)))
        }
        Text(
            text = if (plan.description != null && plan.description != "null") {
                plan.description
            } else {
                plan.name.orEmpty()
            },
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.body1
        )

        // Only the active row can show the scheduled name, and only when its description differs
        // from it ignoring case. A null description never matches, so the label shows in that
        // case.
        if (isActive && !plan.description.equals(scheduledTimePlaneName, ignoreCase = true)) {
            Text(
                text = scheduledTimePlaneName,
                color = AppTheme.colors.neutral.color500.value.toColor(),
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.body1
            )
        }
    }
}

@Composable
fun SiteCard(siteName: String, expanded: Boolean, onToggle: () -> Unit) {
    // The expanded state is signalled by the brand tint, not by any change to the row's content.
    val backgroundColor = if (expanded) {
        AppTheme.colors.brand.color50.value.toColor()
    } else {
        AppTheme.colors.surface.contrast.value.toColor()
    }

    // animateContentSize smooths any change in the card's measured size instead of letting it
    // jump.
    Card(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(dimensionResource(R.dimen.size_medium)),
        backgroundColor = backgroundColor,
        elevation = 0.dp
    ) {
        val onSiteClicked = remember(onToggle) {
            { onToggle() }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onSiteClicked)
                .padding(dimensionResource(R.dimen.size_medium)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.branch_alt),
                contentDescription = null,
                tint = AppTheme.colors.neutral.color900.value.toColor()
            )
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.size_medium)))
            Text(
                text = siteName,
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.neutral.color900.value.toColor(),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.body1
            )
        }
    }
}
